/*
 * Holds one class's timetable: a class name, a teacher string and five ordered lists of lesson
 * strings, one per day, on top of a DateItem whose date pattern is "MMM dd yyyy". getClass picks
 * one Timetable out of a loaded list by the last letter of a class name and the number before it.
 * getList returns a day's list by 0-based index, and getOutputForm joins such a list into display
 * text.
 */
package hk.edu.lorsatix.dbsandroidlibrary.timetable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

import java.util.ArrayList;

/**
 * Timetable class
 */

public class Timetable extends DateItem
{
    //a timetable will have a className, classTeacher, and 5 arrayLists of lessons
    private String className;
    private String classTeacher;
    /**
     * day1 to day5 are reached through getList indexes 0 to 4; the constructor starts each as an
     * empty list, so the getters return non-null unless a setter is given null.
     */
    private ArrayList<String> day1;
    private ArrayList<String> day2;
    private ArrayList<String> day3;
    private ArrayList<String> day4;
    private ArrayList<String> day5;

    public Timetable()
    {
        super("MMM dd yyyy");
        this.setClassName("");
        this.setClassTeacher("");
        this.setDay1(new ArrayList<String>());
        this.setDay2(new ArrayList<String>());
        this.setDay3(new ArrayList<String>());
        this.setDay4(new ArrayList<String>());
        this.setDay5(new ArrayList<String>());
    }

    //get the timetable class of given arrayList of timetables and class name
    public static Timetable getClass(ArrayList<Timetable> timetables, String currClass)
    {
        // Returned as is, an empty timetable, when the last letter matches no case below.
        Timetable timetable = new Timetable();
        //get the class code
        int classCode = Integer.parseInt(currClass.substring(1, currClass.length()-1));
        switch (currClass.substring(currClass.length() - 1))
        {
            case "D":
                timetable = timetables.get(0);
                break;
            case "S":
                timetable = timetables.get(1);
                break;
            case "G":
                timetable = timetables.get(2);
                break;
            case "P":
                // For P, M, J and T the index depends on classCode: "X12M" has classCode 12, not
                // under 10, so index 3 is used, while "X5M" gives index 4. The list must be long
                // enough for the chosen index or get throws.
                timetable = timetables.get(classCode < 10 ? 3 : 2);
                break;
            case "M":
                timetable = timetables.get(classCode < 10 ? 4 : 3);
                break;
            case "L":
                timetable = timetables.get(5);
                break;
            case "A":
                timetable = timetables.get(6);
                break;
            case "J":
                timetable = timetables.get(classCode < 10 ? 7 : 4);
                break;
            case "T":
                timetable = timetables.get(classCode < 10 ? 8 : 5);
                break;
        }
        return timetable;
    }

    //get the correct timetable string (turn the *E* into ELECTIVE)
    public static String getOutputForm(ArrayList<String> lesson)
    {
        String output = "";
        // An entry holding "*E*" is replaced whole by ELECTIVE and a lone space is dropped; a
        // newline follows an entry only when another entry comes and that one is not a lone space.
        // E.g. ["Math T1", " ", "Art*E*"] gives "Math T1\nELECTIVE", and an empty list gives "".
        for(int i = 0; i < lesson.size(); i++)
        {
            String curr = lesson.get(i);
            if (curr.contains("*E*"))
                output += "ELECTIVE";
            else if (!curr.equals(" ")) output += curr;

            if(i < lesson.size() - 1 && !lesson.get(i + 1).equals(" "))
                output += "\n";
        }
        return output;
    }

    //all get and set methods below
    public String getClassName()
    {
        return className;
    }
    public String getClassTeacher()
    {
        return classTeacher;
    }
    public ArrayList<String> getDay1()
    {
        return day1;
    }
    public ArrayList<String> getDay2()
    {
        return day2;
    }
    public ArrayList<String> getDay3()
    {
        return day3;
    }
    public ArrayList<String> getDay4()
    {
        return day4;
    }
    public ArrayList<String> getDay5()
    {
        return day5;
    }
    public ArrayList<String> getList(int dayOfWeek)
    {
        ArrayList<String> returns = null;
        // Indexes 0 to 4 map to day1 to day5; any other value returns null.
        switch (dayOfWeek)
        {
            case 0:
                returns = getDay1();
                break;
            case 1:
                returns = getDay2();
                break;
            case 2:
                returns = getDay3();
                break;
            case 3:
                returns = getDay4();
                break;
            case 4:
                returns = getDay5();
                break;
        }
        return returns;
    }
    public void setClassName(String className)
    {
        this.className = className;
    }
    public void setClassTeacher(String classTeacher)
    {
        this.classTeacher = classTeacher;
    }
    public void setDay1(ArrayList<String> day1)
    {
        this.day1 = day1;
    }
    public void setDay2(ArrayList<String> day2)
    {
        this.day2 = day2;
    }
    public void setDay3(ArrayList<String> day3)
    {
        this.day3 = day3;
    }
    public void setDay4(ArrayList<String> day4)
    {
        this.day4 = day4;
    }
    public void setDay5(ArrayList<String> day5)
    {
        this.day5 = day5;
    }

}
