/*
 * Static helpers for an instant-messaging client: a filter for attachment names, table column
 * setup, a message-properties viewer, several clock-style timestamp formats, and paginated
 * printing of an editor pane. Localized labels come from the bundle field at the end of the class,
 * which is created when the class loads. printDoc sets up one AWT print job and hands each page to
 * print, moving the pane up by one page height each time so every page shows the next slice.
 */
package com.meltatra.im.client.util;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**  Misc util
*/
public final class iIMUtility
{

  /**
    * Checks if attachment is allowed (not an .exe, .bat, .com).
    */
  
   public static final boolean isAppAttachment(String name)
   {
      if (
            (
               name.toLowerCase().endsWith(".exe") || 
               name.toLowerCase().endsWith(".bat") || 
               name.toLowerCase().endsWith(".com")
             ) &&
              name.toLowerCase().startsWith("http://") == false
      ) 
      {   
			
         return false;
      }
     return true;
   }	      
               
                 
               
   /** Set properties of a columnModel
   */
   
   public static final void setColumn(JTable table, int c, boolean resize, int width, String head)
   {
       // The index c addresses the table's column model; width and preferred width are both set
       // because the table's layout sizes columns from the preferred width.
       TableColumn tc = table.getColumnModel().getColumn(c);
       tc.setResizable(resize);
       tc.setHeaderValue(head);
       tc.setWidth(width);
       tc.setPreferredWidth(width);  
   }       
    
	/** Shows message properties.
	  */
	public static final void showMessageProperties(Message m)
	{    
		try
		{
			// The text holds the subject, id, expiry, originator, each recipient indented on its
			// own line, the content type, and then the HTML content of only the first message
			// part.
			StringBuffer buf = new StringBuffer(ClientMessageFactory.getSubject(m) 
						+ iIMUtilityBundle.getString("Content_Properties__n"));
			buf.append (iIMUtilityBundle.getString("buf_append_4") + m.getMessageId());		
			buf.append (iIMUtilityBundle.getString("buf_append_6") + m.getExpirationDate());
			buf.append (iIMUtilityBundle.getString("buf_append") + m.getOriginator());
			buf.append (iIMUtilityBundle.getString("buf_append_1"));
			String d[] = m.getRecipients();
			for (int i=0;i<d.length;i++) 
			{
			   buf.append("    ");
			   buf.append(d[i] + " \n");
			}
			buf.append("\n\n");
			buf.append(iIMUtilityBundle.getString("buf_append_2"));
			buf.append(iIMUtilityBundle.getString("buf_append_3"));
			buf.append(m.getContentType());
			buf.append("\n");
			buf.append("\n");
			buf.append("\n");
			
			MessagePart parts[] = m.getParts();
			buf.append(ClientMessageFactory.getHTMLContent(parts[0]));
			EditorUtility.viewSource(buf.toString(),
				iIMUtilityBundle.getString("Properties_For") +
				ClientMessageFactory.getSubject(m));
		}
		catch (CollaborationException ce) 
		{ 
                  // On this failure nothing is shown; the stack trace is only printed.
                  ce.printStackTrace(); 
		}
		
	}
	
	
   /**
    * These markers wrap the timestamp from getTimeStampEx, including their surrounding spaces.
    */
   final static String CFONTS = " <font size=\"2\"> "; 
   final static String CFONTE = " </font>";
	
	
	 /** Gets the TIMESTAMP for messages, with a font around it.
	 *    Example: " <font size="2"> 5:45:50 </font> "
	 */
	 
   public static final String getTimeStampEx()
   {   
   	  Calendar c = Calendar.getInstance();
   	
      StringBuffer ret = new StringBuffer(CFONTS);
      
      // Hours 13 to 23 become 1 to 11, while 0 to 12 print as they are, so midnight shows as 0 and
      // there is no AM/PM; 17:05:09 gives " <font size="2"> 5:05:09 </font>".
      if (c.get(Calendar.HOUR_OF_DAY)  > 12)
      {
            ret.append( c.get(Calendar.HOUR_OF_DAY) - 12);
      }
      else
      {
         ret.append(c.get(Calendar.HOUR_OF_DAY)); 
      }
      ret.append(":");
      
      // Minutes and seconds are zero-padded to two digits, but the hour is not.
      if (c.get(Calendar.MINUTE) < 10)
       { ret.append("0"); }
      
      ret.append(c.get(Calendar.MINUTE)) ; 
        ret.append(":") ;
         
         
      if (c.get(Calendar.SECOND) < 10)
       { ret.append("0"); }  
	  
	  ret.append(c.get(Calendar.SECOND)) ;  
	  		
	   ret.append(CFONTE);
      
      
      return ret.toString();
   }


  /** Gets the NON-FORMATTED TIMESTAMP, for use with
  *   styled-documents and attributesets. 
  *   Example: " 5:45:50  "
  */

  public static final String getTimeStampReg()
  {   
      // Same 12-hour logic as getTimeStampEx without the font markers, so 17:05:09 gives
      // "5:05:09".
      Calendar c = Calendar.getInstance();
      
      StringBuffer ret = new StringBuffer();

      if (c.get(Calendar.HOUR_OF_DAY)  > 12)
      {
            ret.append( c.get(Calendar.HOUR_OF_DAY) - 12);
      }
      else
      {
         ret.append(c.get(Calendar.HOUR_OF_DAY)); 
      }
      ret.append(":");

      if (c.get(Calendar.MINUTE) < 10)
       { ret.append("0"); }

      ret.append(c.get(Calendar.MINUTE)) ; 
        ret.append(":") ;


      if (c.get(Calendar.SECOND) < 10)
       { ret.append("0"); }  

      ret.append(c.get(Calendar.SECOND)) ;  

       return ret.toString();
   } 
   
   public static final String getTimeStampSmall(Date d)
   {
   	  Calendar c = Calendar.getInstance();
   	  
   	  c.setTime(d);
   	  
   	  StringBuffer ret = new StringBuffer();
   	  // Calendar months start at 0, hence the +1. Unlike the other formats, hour 0 prints as 12
   	  // and seconds are dropped, so April 1 at 00:07 gives "4/1 12:07".
   	  ret.append(c.get(Calendar.MONTH)+1 );
   	  ret.append("/");
   	  ret.append(c.get(Calendar.DAY_OF_MONTH));
   	  ret.append(" ");
   	  if (c.get(Calendar.HOUR_OF_DAY)  > 12)
         {
               ret.append( c.get(Calendar.HOUR_OF_DAY) - 12);
         }
         else if (c.get(Calendar.HOUR_OF_DAY) == 0)
         {
         	  ret.append(12);
         }
         else
         {
            ret.append(c.get(Calendar.HOUR_OF_DAY)); 
         }
         ret.append(":");
         if (c.get(Calendar.MINUTE) < 10)
           { 
           	    ret.append("0"); 
           }
          
         ret.append(c.get(Calendar.MINUTE));
         
         return ret.toString();
   }  		 		
     /** Gets the TIMESTAMP for files and long strings
   *   Example: 2000/4/1 - 15:23:54
   */

   public static final String getTimeStamp(Date d)
   {
      // Uses the 24-hour clock with no zero padding, so April 1, 2000 at 15:03:04 gives "2000/4/1
      // - 15:3:4".
      Calendar c = Calendar.getInstance();
      c.setTime(d);

      StringBuffer ret = new StringBuffer();
      ret.append(c.get(Calendar.YEAR));
      ret.append("/");
      ret.append(c.get(Calendar.MONTH) + 1 );
      ret.append("/");
      ret.append(c.get(Calendar.DAY_OF_MONTH));
      ret.append(" - ");
      ret.append(c.get(Calendar.HOUR_OF_DAY));
         ret.append(":") ;

      ret.append(c.get(Calendar.MINUTE)); 
        ret.append(":") ;

      ret.append(c.get(Calendar.SECOND));

      return ret.toString();
   }

	/**
	* Print editor component
	*
	*/
	
	public static final void printDoc(Frame parent, String s, JEditorPane txt)
	{

		try
		{
			System.out.println("<<< Start Print Job >>>");

			Properties props = new Properties();
			String title = iIMUtilityBundle.getString("Print_Message");
	
			// The dialog title is the localized label plus s. AWT may fill props with the chosen
			// settings, and it returns null if the user cancels, which ends the method.
			PrintJob pj = 
				Toolkit.getDefaultToolkit().getPrintJob
						(parent,title + s,props);
			
			if (pj == null) return;
						
			System.out.println("Returned props " + props);

			Dimension dPage = txt.getSize();
			Dimension dPj = pj.getPageDimension();
			
			
			System.out.println(dPage.width);
			System.out.println(dPage.height);	
			System.out.println(dPj.width);
			System.out.println(dPj.height);												
			
			// This is ceiling division: a pane 2500 high on pages 1000 high gives 2 full pages
			// plus 1 for the remainder, so 3.
			int numPages = dPage.height/dPj.height;         
          
         if ((dPage.height % dPj.height) >0)
              numPages++;
         
         System.out.println("PRINTING NUM PAGES " + numPages);
         
			int offset = 0;
			
			for (int n = 0; n < numPages; n++)
			{

				// Each call to getGraphics starts a new page; the offset runs 0, -1000, -2000, so
				// the pane is drawn shifted up one page per step.
				Graphics g = pj.getGraphics();  
				Rectangle rec = new Rectangle(0, 0,
					dPj.width, dPj.height);
				print(txt, g, rec, offset);	
				offset -= (dPj.height);
			}
			
			pj.end();	
	  	}
	  	catch (Exception e) { System.out.println(e); }
	}
	
	
	/**
	 * The clip keeps drawing inside the page rectangle before the shift; disposing the page
	 * graphics sends that page to the print job.
	 */
	private static final void print(JEditorPane txtPane, Graphics g, Rectangle r, int trans)
	{

		g.clipRect(r.x, r.y, r.width, r.height);

		g.translate(0, trans);
		
		txtPane.print(g);
		
		g.dispose();
		g = null;
	}
	

	
	/**
	 * The current time in the long format of getTimeStamp(Date).
	 */
	public final static String getTimeStamp()
	{
   		return getTimeStamp(new Date());
	}
	
   	public final static String getNETVersion()
   	{
        return "6.2";
   	}
   
	public final static String getNMSVersion()
   	{
		return "6.2";
   	}	
	
	
	 /**
	  * The bundle is shared by showMessageProperties and printDoc for their localized labels.
	  */
	 static SafeResourceBundle iIMUtilityBundle = 
		new SafeResourceBundle("com.meltatra.im.client.util.util");
	
}
