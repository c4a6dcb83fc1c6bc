/*
 * Detects the operating system and CPU architecture once, when the class loads, into static
 * boolean flags. The OS flags test whether the OS name contains a given substring, so several can
 * be true at once; the architecture flags need an exact match.
 */
package de.priritor.utils;

/**
 * Helper class for OS/Arch detection
 */
public abstract class OsArchHelper 
{
    /**
     * Private constructor plus abstract class means the flags are only ever read statically.
     */
    private OsArchHelper(){}
   
    public static final boolean windows;
       
    public static final boolean amd64;

    public static final boolean armv71;
    
    public static boolean android = false;
    
    public static boolean linux = false;
    
    public static final boolean macosx;

    public static final boolean windows_7, windows_8, windows_vista, windows_xp;
    
    public static final boolean window95, window98, window2000, windowMe, windowNT;
    
    static{
            // The os.name.override property, if set, replaces the reported OS name for every check
            // below.
            String strOS = System.getProperty( "os.name.override", System.getProperty("os.name") );
            // A name such as "Windows 10" sets windows but none of the version flags.
            windows = strOS.contains( "Windows" );
            windows_xp = strOS.contains( "Windows XP" );
            windows_vista = strOS.contains( "Windows Vista" );
            windows_7 = strOS.contains( "Windows 7" );
            windows_8 = strOS.contains( "Windows 8" );
            macosx = strOS.contains( "Mac OS X" );
    
            window95 = strOS.contains( "Windows 95" );
            window98 = strOS.contains( "Windows 98" );
            window2000 = strOS.contains( "Windows 2000" );
            windowMe = strOS.contains( "Windows Me" );
            windowNT = strOS.contains( "Windows NT" );
            
            String arch = System.getProperty( "os.arch" );
            // Any other architecture string leaves both flags false.
            amd64 = "amd64".equals(arch) ;
            armv71 = "armv7l".equals(arch);
            
            // Android reports itself through the runtime name, not the OS name
            String jrn = System.getProperty("java.runtime.name");
            // When the runtime name says Android, linux is forced false even if the OS name
            // contains Linux.
            if( jrn != null && jrn.contains( "Android" ) ){
                linux = false;
                android = true;
            }else{
                linux = strOS.contains( "Linux" );
                android = false;
            }
    }

  
}
