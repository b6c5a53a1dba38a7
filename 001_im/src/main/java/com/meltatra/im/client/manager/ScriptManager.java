/*
 * Loads text replacement rules from a properties file and applies them to plain strings or to a
 * styled editor document. loadScriptProperties must run first: it fills the shared props table and
 * the scripts key array that both convertScripts methods read, and until then both return their
 * input unchanged. The document version passes each character run through the string version.
 */
package com.meltatra.im.client.manager;

import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Applies Filtering as set by user
 */
public class ScriptManager
{
	private static String[] scripts       ;
    private static Properties props       ;
    /**
     * Set to true once a file loads; nothing in this class sets it back to false.
     */
    public static boolean LOADED = false ;

    public final static void loadScriptProperties(File f)
	{
		// A missing file returns before props is touched, so any earlier rules stay in effect.
		if (!f.exists())
		{
			System.out.println(f);
			Manager.Out("Script Directory Does Not exist!!");
			return ;
		}

		// props is replaced before loading; if loading fails, it stays empty while the key array
		// below keeps its earlier value.
		props = new Properties();
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(f);
			props.load(in);
            LOADED = true;
		}
		catch (Exception e)
		{
			Manager.Out(f+" file not found");
		}
		finally
		{
			if (in != null)
				try { in.close(); } catch (Exception ce) { }
		}
        Vector tmp = new Vector();
        Enumeration e = props.keys();
        while (e.hasMoreElements())
        {
            tmp.addElement((String)e.nextElement());
        }

        // scripts is replaced only when at least one key was read.
        if (tmp.size()!=0)
        {
            scripts = new String[tmp.size()];
            tmp.copyInto(scripts);
        }
        tmp = null;
	}

	public static String convertScripts(String s)
	{
		if (s == null || s.length() == 0)
			return "";

        if (scripts == null || scripts.length == 0)
                return s;
		
		if ( props == null) return s;
		
		for (int n=0; n<scripts.length; n++)
		{
			// Rules run one after another on the running result, in the Properties enumeration's
			// key order, so a later rule also sees text produced by an earlier one.
			s = StringUtility.replaceString(scripts[n] , props.getProperty(scripts[n] , scripts[n]) , s ) ;
		}
		return s ;
	}

	/**
	 * Applies the scripts to the text the user typed in the editor's document, run by run, each
	 * replacement keeping its run's formatting; the markup made from the document is left alone.
	 */
	public static void convertScripts(StyledDocument d)
	{
		try
		{
			for (int i = 0; i < d.getLength(); )
			{
				Element run = d.getCharacterElement(i);
				// The last element of a Swing document ends one past getLength (the implicit
				// trailing newline), so the end is clamped.
				int end = Math.min(run.getEndOffset(), d.getLength());
				String s = d.getText(i, end - i), t = convertScripts(s);
				if (!t.equals(s))
					((AbstractDocument)d).replace(i, s.length(), t, run.getAttributes().copyAttributes());
				// Advancing by the new length skips the inserted text so it is not scanned again;
				// for example, a 5-character run rewritten to 3 characters moves i on by 3.
				i += t.length();
			}
		}
		catch (BadLocationException e)
		{
			Manager.Out("ScriptManager.convertScripts: " + e);
		}
	}
}
