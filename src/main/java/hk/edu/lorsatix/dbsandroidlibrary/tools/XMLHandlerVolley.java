/*
 * Gets an XML string either from the Volley cache entry stored under the given URL, read on a
 * background AsyncTask, or from a GET StringRequest, then SAX-parses it with this object as the
 * content handler. Subclasses fill items through the protected hooks onDocumentStart, onStartTag,
 * onText, onEndTag and onDocumentEnd. They build currItem and call addCurrentItem and createItem
 * as they go. endDocument hands the collected list to the DoneListener, while a parse failure or
 * network error calls the FailListener if one is set.
 */
package hk.edu.lorsatix.dbsandroidlibrary.tools;

import android.os.AsyncTask;
import android.text.Html;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the XML Handler class that converts XML inputstream into item
 **/

public class XMLHandlerVolley<E> extends DefaultHandler
{
    /**
     * Receives the whole item list once per parse, from endDocument.
     */
    public interface DoneListener<E>
    {
        public void xmlDoneHandling(ArrayList<E> items);
    }

    /**
     * Replaced by a new list at each startDocument, so getDatas returns null until parsing begins.
     */
    private ArrayList<E> datas;
    private String currTag;                 //current tag
    /**
     * Holds the item the hooks are filling; addCurrentItem adds this same reference, so a subclass
     * must call createItem after adding or later data goes into the object already in the list.
     */
    private E currItem;                     //current item
    private DoneListener<E> doneListener;
    private Handler.FailListener failListener;
    // an constructor that lets it handle XML from cache or online
    public XMLHandlerVolley(final Class<E> itemClass, final String from, final String tag, final DoneListener<E> doneListener, boolean fromCache, boolean willCache)
    {
        setDoneListener(doneListener);
        // The cache path reads on THREAD_POOL_EXECUTOR, so several handlers may read at once
        // instead of waiting in turn; tag and willCache are not used on this path.
        if (fromCache)
        {
            // read from cache
            new AsyncTask<String, Void, String>()
            {
                protected String readCache(String... strings)
                {
                    Cache cache;
                    Cache.Entry entry;
                    cache = AppController.getInstance().getRequestQueue().getCache();
                    // Looks up the entry by the URL alone, the key a Volley GET request is cached
                    // under; the bytes are decoded as UTF-8 whatever the response charset was.
                    entry = cache.get(from);
                    if (entry != null)
                    {
                        try
                        {
                            return new String(entry.data, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Null reaches init, where the parse throws and is caught, so the done listener
                    // is not called.
                    return null;
                }

                protected void handleText(String s)
                {
                    super.onPostExecute(s);
                    // Runs on the main thread, so parsing and every hook run there too.
                    init(itemClass, s);
                }

                @Override
                protected String doInBackground(String... params)
                {
                    return readCache(params);
                }

                @Override
                protected void onPostExecute(String s)
                {
                    handleText(s);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //execute with a parall executor
        }
        else loadFile(itemClass, from, tag, willCache);
    }
    // internal method : init
    private void init(Class<E> itemClass, String xmls)
    {
        currTag = "";
        // Creates the first item before parsing so the hooks get a non-null currItem from the
        // first tag, provided itemClass has an accessible no-arg constructor.
        createItem(itemClass);
        try
        {
            // Parse errors are printed. endDocument is then not reached, so the done listener is
            // not called; the fail listener, if set, is.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xr.setContentHandler(this);
            // Parsing is synchronous and the done listener is called from endDocument inside this
            // try, so an exception thrown by that listener is also caught here and reaches the
            // fail listener.
            xr.parse(new InputSource(new StringReader(xmls)));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (getFailListener() != null) getFailListener().failHandling();
        }
    }
    // internal method : load file
    private void loadFile(final Class<E> itemClass, String url, String tag, boolean shouldCache)
    {
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                init(itemClass, response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (getFailListener() != null) getFailListener().failHandling();
            }
        });
        // Decides whether this response is stored in the cache that the fromCache path reads.
        strReq.setShouldCache(shouldCache);
        // add request to the queue
        AppController.getInstance().addToRequestQueue(strReq, tag);
    }
    protected final void addCurrentItem()
    {
        getDatas().add(currItem);
    }
    protected final void createItem(Class<? extends E> myClass)
    {
        try
        {
            currItem = myClass.newInstance();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    protected void onEndTag(String currTag, E currItem)
    {
    }
    protected void onText(String currTag, E currItem, String text)
    {
    }
    protected void onStartTag(String currTag, E currItem)
    {
    }
    protected void onDocumentEnd(String currTag, E currItem)
    {
    }
    @Override
    public final void characters(char[] ch, int start, int length)
    {
        // Backslashes, double quotes, CR, LF and tabs are dropped before HTML entities are decoded
        // and "%26" becomes "&": "x\t&lt;y%26" gives "x<y&". The parser may call this several
        // times for one text run, so onText can receive pieces.
        String tempString = "";
        for (int i = start; i < start + length; i++)
        {
            switch (ch[i])
            {
                case'\\':break;
                case'"':break;
                case'\r':break;
                case'\n':break;
                case'\t':break;
                default:tempString += ch[i];
            }
        }
        onText(currTag, currItem, (Html.fromHtml(tempString).toString()).replace("%26", "&"));
    }
    protected void onDocumentStart(String currTag, E currItem)
    {
    }
    @Override
    public final void endDocument()
    {
        // onDocumentEnd runs before the listener, so a subclass can still add a last item to the
        // list.
        onDocumentEnd(currTag, currItem);
        getDoneListener().xmlDoneHandling(getDatas());
    }
    @Override
    public final void endElement(String uri, String localName, String nameNS)
    {
        // currTag now names the closing tag, so text after this end tag reaches onText under that
        // name.
        currTag = (localName.isEmpty() ? nameNS : localName).trim();
        onEndTag(currTag, currItem);
    }
    //all get and set methods below
    public final ArrayList<E> getDatas()
    {
        return this.datas;
    }
    public DoneListener<E> getDoneListener()
    {
        return doneListener;
    }
    public void setDoneListener(DoneListener<E> doneListener)
    {
        this.doneListener = doneListener;
    }
    public Handler.FailListener getFailListener()
    {
        return failListener;
    }
    public void setFailListener(Handler.FailListener failListener)
    {
        this.failListener = failListener;
    }
    @Override
    public final void startDocument()
    {
        datas = new ArrayList<>();
        onDocumentStart(currTag, currItem);
    }
    @Override
    public final void startElement(String uri, String localName, String nameNS, Attributes atts)
    {
        // A parser that is not namespace-aware leaves localName empty and gives the name in nameNS.
        currTag = (localName.isEmpty() ? nameNS : localName).trim();
        onStartTag(currTag, currItem);
    }
}
