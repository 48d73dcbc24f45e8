package hk.edu.lorsatix.dbsandroidlibrary.tools;

import android.content.Context;
import android.text.Html;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * super class that will handle XML files from raw resources
 * note that to handle XML document, you should extends from XMLHandler
 **/

public class XMLHandler<E> extends DefaultHandler
{
    private String data;
    private Context context;                //context
    protected E currItem;                   //current item
    protected ArrayList<E> items = new ArrayList<>();   //items
    protected String currTag = "";          //current tag

    //constructor, when given the object type, context and the id of the raw file
    public XMLHandler(Class<E> myClass, Context context, int fileID)
    {
        // Created before parsing so the first callbacks already have an item. E needs an
        // accessible no-argument constructor.
        setContext(context);
        createItem(myClass);
        try
        {
            // Parsing runs inside this constructor, so subclass overrides run before the
            // subclass's own fields are initialised. Errors are printed and leave the items parsed
            // so far.
            System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver" );
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xr.setContentHandler(this);
            try (InputStream inputStream = context.getResources().openRawResource(fileID))
            {
                xr.parse(new InputSource(inputStream));
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //event handler when the start element event starts
    protected void onStartElement()
    {
        
    }

    //create a new Item
    protected void createItem(Class<? extends E> myClass)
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

    //event handler when the text event starts
    protected void onText(String text)
    {
        
    }

    //event handler when the end element event starts
    protected void onEndElement()
    {
        
    }

    //event handler when the end document event starts
    protected void onEndDocument()
    {
        
    }

    //characters, internal use only
    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Strips backslashes, quotes, CR, LF and tabs, then decodes HTML entities and "%26" to
        // "&". E.g. a\t"b"&amp;c gives ab&c. SAX may split one text node across calls, so onText
        // can fire more than once per element.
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
        onText((Html.fromHtml(tempString).toString()).replace("%26", "&"));
    }

    //add the current item
    protected void addCurrentItem()
    {
        getDatas().add(currItem);
    }

    //internal : end document
    @Override
    public void endDocument()
    {
        onEndDocument();
    }

    //internal : end element
    @Override
    public void endElement(String uri, String localName, String nameNS)
    {
        // After a closing tag, currTag holds that tag's name, not the enclosing element's.
        currTag = (localName.isEmpty() ? nameNS : localName).trim();
        onEndElement();
    }

    //all get and set methods below
    public Context getContext()
    {
        return context;
    }
    public String getData()
    {
        return data;
    }
    public ArrayList<E> getDatas()
    {
        return items;
    }
    public void setContext(Context context)
    {
        this.context = context;
    }
    public void setData(String data)
    {
        this.data = data;
    }

    @Override
    public void startDocument()
    {
        // Resets the list at the start of each parse.
        items = new ArrayList<>();
    }

    //internal : start element
    @Override
    public void startElement(String uri, String localName, String nameNS, Attributes atts)
    {
        // A parser that is not namespace-aware leaves localName empty and gives the name in nameNS.
        currTag = (localName.isEmpty() ? nameNS : localName).trim();
        onStartElement();
    }
}
