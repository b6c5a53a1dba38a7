/*
 * Loads the client's native library and exposes static wrappers for window, sound, idle and shell
 * calls. A successful load sets JNI_LOADED, and on Windows also USE_WIN_JNI. Most wrappers do
 * nothing or return 0 while USE_WIN_JNI is false, and they catch UnsatisfiedLinkError, so callers
 * get a neutral result instead of an error.
 */
package com.meltatra.im.client.jni;

import com.meltatra.im.client.util.BrowserLauncher;
import com.sun.im.service.util.PlatformUtil;

import java.awt.Frame;
import java.io.File;

//A wrapper class for JNI layer
public class JNILink
{
	public static boolean JNI_LOADED = false;
	public static boolean USE_WIN_JNI = false;
	public static String  JNI_FILE_NAME = null;
	
	/**
	 * Chooses the library base name once per class load. Windows uses a fixed name; other systems
	 * join the OS name and architecture with an underscore, giving iim_<os>_<arch>.
	 */
	static 
	{
	    if (PlatformUtil.isWin()) 
	    {
	        JNI_FILE_NAME = "libiim_Win32";
	    } 
	    else 
	    {
	        String osTag = PlatformUtil.getOSName() + "_" + PlatformUtil.getOSArch();
	        JNI_FILE_NAME = "iim_" + osTag;
	    }
	}

    /**
     * Each flag latches to false the first time its native call fails to link, which turns the
     * matching wrappers into no-ops for the rest of the run.
     */
    private static boolean PLAY_NATIVE_SOUND = true;
    private static boolean BLINK_WIN32_WIN   = true;
    
	
	private static native void nativeBlinkWindow(String title) throws UnsatisfiedLinkError;
	private static native long nativeBringWindowToFront(String title) throws UnsatisfiedLinkError;
	private static native void nativeAlwaysOnTop(String title) throws UnsatisfiedLinkError;
	private static native void nativeAlwaysOnTopOff(String title) throws UnsatisfiedLinkError;
	private static native void nativePlaySound(String filename) throws UnsatisfiedLinkError;
	private static native void nativePlaySoundStrong(String filename) throws UnsatisfiedLinkError;
	private static native int nativeShellExecute(byte[] name) throws UnsatisfiedLinkError; 
	private static native long nativeSetActiveWindowEx(long window) throws UnsatisfiedLinkError;
	private static native long nativeGetActiveWindowEx() throws UnsatisfiedLinkError;
	private static native void nativeIsIdle(int delay) throws UnsatisfiedLinkError;
	private static native int  nativeIsActive() throws UnsatisfiedLinkError;
	private static native long nativeToTop(long lng) throws UnsatisfiedLinkError;  
	  
	
	public static void loadJNILibrary()
	{
		// mapLibraryName adds the platform prefix and suffix, so on Windows the file sought in the
		// user directory is libiim_Win32.dll.
		File f = new File(PlatformUtil.getUserDir(), System.mapLibraryName(JNI_FILE_NAME));
		loadLibrary(f.getAbsolutePath());
	}
	
	public static void loadJNILibraryNoPath()
	{
		loadLibrary(JNI_FILE_NAME);
	}

	private static void loadLibrary(String s)
	{
		// Other platforms return without loading, leaving both flags as they were.
		if (!(PlatformUtil.isWin() || PlatformUtil.isSun() || PlatformUtil.isLinux())) return;

		System.out.println("\n[jni] Loading library " + s);
		try
		{
			// A path containing the separator is loaded as a file; a bare name is searched for on
			// java.library.path.
			if (s.indexOf(File.separatorChar) >= 0) System.load(s);
			else System.loadLibrary(s);
			if (PlatformUtil.isWin()) USE_WIN_JNI = true;
			JNI_LOADED = true;
		}
		catch (Throwable ex)
		{
			// Any failure, including a missing file, clears both flags, so a failed load disables
			// native calls even after an earlier success.
			System.out.println("[jni] Library not Loaded: " + ex);
			System.out.println("[jni] Library path: " + System.getProperty("java.library.path"));
			ex.printStackTrace();
		    USE_WIN_JNI = false;
			JNI_LOADED = false;	
		} 
		
	}
	
	public static long getActiveWindow()
	{
	    long    hwnd = 0L;
		if(!USE_WIN_JNI) return hwnd;
		
		try
		{
			hwnd = nativeGetActiveWindowEx();
		}
		catch (UnsatisfiedLinkError x)
		{
			System.out.println("[jni] " + x);
		}
		return hwnd;
	}

    /**
     * The native result is not used. True only means the native call linked and false means it did
     * not, and no USE_WIN_JNI check comes first.
     */
    public static boolean isActive()
    {
        try
        {    
            nativeIsActive();
        }
        catch (UnsatisfiedLinkError ex)
		{
		    System.out.println("[jni] "+ex);
		    return false;
		}
     
		return true;
    }
      
    
    /**
     * Same pattern as isActive: returns whether nativeIsIdle could be called with the given delay,
     * not what it reported.
     */
    public static boolean isIdle(int delay)
    {
        try
        {    
            nativeIsIdle(delay);
        }
        catch (UnsatisfiedLinkError ex)
		{
		    System.out.println("[jni] "+ex);
		    return false;
		}
     
		return true;
    }
  
	  
    
	public static long setActiveWindow(long l)
	{
	    // Zero or negative handles return 0 without reaching native code.
	    if(l <= 0) return 0;
	    
	    long ret = 0;
		
	    if(!USE_WIN_JNI) return ret;
		
		try
		{
		    ret = nativeSetActiveWindowEx(l);
		}
		catch (UnsatisfiedLinkError x)
		{
			System.out.println("[jni] " + x);
		}
		return ret;
	}

	
	public static void flashWindow(Frame f)
	{
	    // Null or hidden frames are skipped; the window reaches native code only as its title.
	    if (f != null && f.isVisible()) flashWindow(f.getTitle());
	}
	
	public static void flashWindow(String title)
	{
		if(!USE_WIN_JNI) return;
	    if(!BLINK_WIN32_WIN) return;
		try
		{
			nativeBlinkWindow(title);
		}
		catch (UnsatisfiedLinkError x)
		{
			// The link failure is not printed; blinking is simply turned off for the rest of the
			// run.
			BLINK_WIN32_WIN = false;
		}
	}
	
	public static void toFront(Frame f)
	{
	    // The frame must be non-null, since its title is read without a check.
	    toFront(f.getTitle()); 
	}
		
	public static long toFront(String title)
	{
		if(!USE_WIN_JNI) return 0;
		
		try
		{
			return nativeBringWindowToFront(title);
		}
		catch (UnsatisfiedLinkError x)
		{
			System.out.println(x);
			return 0;
		}
	}
		
	public static long toTop(long lng)
	{
		if(!USE_WIN_JNI) return 0;
		
		try
		{
			return nativeToTop(lng);
		}
		catch (UnsatisfiedLinkError x)
		{
			System.out.println(x);
			return 0;
		}
	}
    
    public static void alwaysOnTop(Frame f, boolean b)
    {
        if(f != null && f.isVisible()) alwaysOnTop(f.getTitle(), b);
    }
    
	public static void alwaysOnTop(String s, boolean b)
	{
		if(!USE_WIN_JNI) return;
		
		if (b) {
			try
			{
				nativeAlwaysOnTop(s);
			}
			catch (UnsatisfiedLinkError x)
			{
				System.out.println(x);
			}
		}
		else {
			try
			{
				nativeAlwaysOnTopOff(s);
			}
			catch (UnsatisfiedLinkError x)
			{
				System.out.println(x);
			}
		}
	}
	
	public static void playWinSound(String filename)
	{
	    if(!USE_WIN_JNI) return;
		if(!PLAY_NATIVE_SOUND) return;
		
		try
		{
			nativePlaySound(filename);
		}
		catch (UnsatisfiedLinkError x)
		{
			System.out.println(x);
		    PLAY_NATIVE_SOUND = false;
		}
	}
	
	public static void playWinSoundStrong(String filename)
	{
	    if(!USE_WIN_JNI) return;
		if(!PLAY_NATIVE_SOUND) return;
		
		try
		{
			nativePlaySoundStrong(filename);
		}
		catch (UnsatisfiedLinkError x)
		{
			System.out.println(x);
		    PLAY_NATIVE_SOUND = false;
		}
	}
	
	public static int executeWinApp(String name)
	{     
		// With Windows JNI, this returns the native return code, or -1 when the call fails.
		// Otherwise the name goes to BrowserLauncher.openURL, and 0 is returned even if that
		// throws.
		if (USE_WIN_JNI) {
			int n = -1;
			
			try
			{
				n = nativeShellExecute(name.getBytes());
				System.out.println("[jni] ShellExecute: " + name + " rc=" + n);
			}
			catch (UnsatisfiedLinkError x)
			{
				System.out.println(x);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		
			return n;
		}
		else {
			try
			{
				BrowserLauncher.openURL(name);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
			
			return 0;
		}
	}


}
