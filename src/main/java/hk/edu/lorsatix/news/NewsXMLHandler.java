/*
 * Turns the news XML feed into News objects through XMLHandlerVolley's tag callbacks. An "n" start
 * tag creates a fresh item, text inside the child tags fills its fields, and the closing "n" tag
 * adds the finished item to the results. The request tag "news_req" and both cache flags go
 * unchanged to the superclass.
 */
package hk.edu.lorsatix.news;

import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

public class NewsXMLHandler extends XMLHandlerVolley<News> {
  public static String url = "http://portal.school.example/iphone/news/news.php";
  public NewsXMLHandler(DoneListener<News> onDone, boolean fromCache, boolean willCache) {
    super(News.class, url, "news_req", onDone, fromCache, willCache);
  }

  @Override
  protected void onStartTag(String qname, News cur) {
    super.onStartTag(qname, cur);
    switch (qname) {
      case "n":
        createItem(News.class);
        break;
    }
  }

  @Override
  protected void onText(String qname, News cur, String s) {
    super.onText(qname, cur, s);
    switch (qname) {
      case "title":
        // Text for one element can arrive in several chunks, so each string field is appended to
        // rather than replaced. This works only because the News constructor starts every field at
        // "".
        cur.setTitle(cur.getTitle().concat(s));
        break;
      case "sub":
        cur.setSub(cur.getSub().concat(s));
        break;
      case "poptitle":
        cur.setPoptitle(cur.getPoptitle().concat(s));
        break;
      case "popsub":
        cur.setPopsub(cur.getPopsub().concat(s));
        break;
      case "date":
        // The date is set, not appended, so each call replaces it with the text passed in that
        // call.
        cur.setDate(s);
        break;
    }
  }

  @Override
  protected void onEndTag(String qname, News cur) {
    super.onEndTag(qname, cur);
    switch (qname) {
      case "n":
        // Adds the item that the matching "n" start tag created; the child tags in between have
        // filled it.
        addCurrentItem();
        break;
    }
  }
}
