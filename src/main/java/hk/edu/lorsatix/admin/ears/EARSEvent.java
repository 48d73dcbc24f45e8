/*
 * Holds one event's title, lesson, location and the names of its students. It starts with empty
 * strings and an empty list, so addStudent works right after construction.
 */
package hk.edu.lorsatix.admin.ears;

import java.util.ArrayList;

public class EARSEvent
{
	private String title;
	private String period;
	private String location;
	private ArrayList<String> students;

	public EARSEvent()
	{
		setTitle("");
		setPeriod("");
		setLocation("");
		setStudents(new ArrayList<String>());
	}

	public void addStudent(String student)
	{
		getStudents().add(student);
	}

	public String getLocation()
	{
		return location;
	}

	public String getPeriod()
	{
		return period;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this event.
	 */
	public ArrayList<String> getStudents()
	{
		return students;
	}

	public String getTitle()
	{
		return title;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public void setPeriod(String period)
	{
		this.period = period;
	}

	/**
	 * Keeps the given list as it is, and addStudent then adds to that same list.
	 */
	public void setStudents(ArrayList<String> students)
	{
		this.students = students;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
