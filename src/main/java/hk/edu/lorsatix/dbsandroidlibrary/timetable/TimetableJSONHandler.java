package hk.edu.lorsatix.dbsandroidlibrary.timetable;

import android.content.Context;

import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is TimetableJSONHandler
 * This will read the folder "assets/timetable" to read the JSON File
 */

public class TimetableJSONHandler
{
    private XMLHandlerVolley.DoneListener<Timetable> doneListener;
    protected ArrayList<Timetable> timetables;
    private Context context;

    /**
     * The file is loaded and parsed synchronously. On a read or parse error the trace is printed
     * and the listener is never called.
     */
    public TimetableJSONHandler(Context context, int currLevel, final XMLHandlerVolley.DoneListener<Timetable> doneListener)
    {
        this.context = context;
        timetables = new ArrayList<>();
        // This must be set before loadFile, since parsing ends by calling the listener.
        setDoneListener(doneListener);
        try
        {
            loadFile(currLevel);
        }
        catch (IOException | JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    //init method
    private void init(JSONObject jsonObject)
    {
        try
        {
            //load and parse the JSON Object
            JSONObject jobj = jsonObject.getJSONObject("timetable");
            // Expects timetable.class[], each with name, teacher and day[]. Each day holds
            // lesson[] with name[], teacher[] and isElective. Any missing key aborts the whole
            // parse and reports nothing.
            JSONArray classes = jobj.getJSONArray("class");
            for(int i = 0; i < classes.length(); i++)
            {
                //for each class in the timetable
                Timetable timetable = new Timetable();
                JSONObject currClass = classes.getJSONObject(i);
                //set the class name, and the class teacher(s)
                timetable.setClassName(currClass.getString("name"));
                timetable.setClassTeacher(currClass.getString("teacher"));
                JSONArray days = currClass.getJSONArray("day");
                for (int j = 0; j < days.length(); j++)
                {
                    //for each day
                    ArrayList<String> currDayList = new ArrayList<>();
                    JSONObject currDay = days.getJSONObject(j);
                    JSONArray lessons = currDay.getJSONArray("lesson");
                    for (int k = 0; k < lessons.length(); k++)
                    {
                        //for each lesson or activity period
                        String string = "";
                        JSONObject lesson = lessons.getJSONObject(k);
                        JSONArray courses = lesson.getJSONArray("name");
                        JSONArray teachers = lesson.getJSONArray("teacher");
                        // One course with several teachers becomes "Course T1 | T2"; with one
                        // teacher it becomes "Course T1".
                        if (courses.length() == 1) //if the lesson / activity period is onle one
                        {
                            if(!courses.getString(0).isEmpty())
                            {
                                //if the course name is not empty (not a activity period)
                                string += courses.getString(0);
                                if(teachers.length() >= 2 )
                                {
                                    //2 or more teachers
                                    for (int l = 0; l < teachers.length(); l++)
                                        string += " " + teachers.getString(l) + (l == (teachers.length() - 1) ? "" : " |");
                                }
                                else
                                    string += " " + teachers.get(0); //only 1 teacher
                            }
                            else if(lesson.getBoolean("isActivityPeriod"))
                            {
                                // Reached only when the course name is empty and isActivityPeriod
                                // is true; otherwise the string stays empty.
                                string = "Activity Period"; //activity period, add the ACTIVITY PERIOD string
                            }
                        }
                        else if (courses.length() >= 2 && courses.length() == teachers.length()) //2 or more lessons being done at the same time
                        {
                            // Parallel courses are paired with teachers by position, one per line.
                            // If the counts differ, nothing is added for them.
                            for (int l = 0; l < courses.length(); l++)
                                string += courses.getString(l) + " " + teachers.getString(l) + (l == (courses.length() - 1) ? "" : "\n"); //add all the names and teachers
                        }
                        if(lesson.getBoolean("isElective")){
                            // The "*E*" marker is later turned into ELECTIVE by
                            // Timetable.getOutputForm. It can be the whole string when nothing
                            // else was added.
                            string = string + "*E*"; //elective
                        }
                        String fixed = string.replace("%28", "(").replace("%29", ")").replace("%26", "&"); //change %26 to &, %28 to (, %29 to )
                        // Empty entries are dropped, so list positions need not match lesson
                        // periods.
                        if (!fixed.isEmpty()) currDayList.add(fixed); //if not empty add the lesson into current days
                    }
                    //put the current day list(classes) into different days
                    switch (j)
                    {
                        // Only the first five days are kept. Days missing from the file leave the
                        // empty lists from the Timetable constructor.
                        case 0:
                            timetable.setDay1(currDayList);
                            break;
                        case 1:
                            timetable.setDay2(currDayList);
                            break;
                        case 2:
                            timetable.setDay3(currDayList);
                            break;
                        case 3:
                            timetable.setDay4(currDayList);
                            break;
                        case 4:
                            timetable.setDay5(currDayList);
                            break;
                    }
                }
                timetables.add(timetable);
            }
            doneListener.xmlDoneHandling(timetables); //done
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    //load the file from the assets folder
    private void loadFile(int currLevel) throws IOException, JSONException
    {
        // E.g. currLevel 3 opens "timetable/timetable3.json".
        InputStream is = context.getAssets().open("timetable/timetable" + currLevel + ".json");

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();
        init(new JSONObject(new String(buffer, "UTF-8")));
    }

    public void setDoneListener(XMLHandlerVolley.DoneListener<Timetable> doneListener)
    {
        this.doneListener = doneListener;
    }
}
