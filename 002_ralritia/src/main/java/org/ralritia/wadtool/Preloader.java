/*
 * Program entry point and helper-file setup. On Windows it places wadtool.exe and w9xpopen.exe,
 * and on Linux wadtool.py and wad.py, into the system temp directory. They are read from the
 * running jar, or copied from the class directory when not run from a jar, and files already
 * present are skipped. With arguments, main runs one command-line extract or compile action and
 * returns without a window. Otherwise it sets the system look and feel unless -nolnf was the sole
 * argument, then hands control to GUI.main.
 */
package org.ralritia.wadtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.ralritia.wad.Wad;

public class Preloader {
	private Preloader() {

	}
	static File systmpdir = new File( System.getProperty( "java.io.tmpdir" ) );
	/**
	 * Resolves to the jar file when run packaged, or to the classes directory when run unpacked;
	 * isDirectory on it is how every method here tells the two apart.
	 */
	static File jar = new File( URI.create( Preloader.class.getProtectionDomain().getCodeSource().getLocation().toString() ) );

	//check to see if wadtool dependencies are extracted
	public static boolean checkWadtool_win32 () {
		// The Windows check looks only for wadtool.exe, not w9xpopen.exe.
		if ( jar.isDirectory() ) {
			System.out.println( "Not being run as a jar, exe extraction not needed." );
			return true;
		}
		System.out.println( "Whelp, time to extract." );
		// list returns null when the temp path is not a readable directory, which yields false.
		if ( systmpdir.list() != null ) {
			for ( String thing : systmpdir.list() ) {
				if ( thing.equals( "wadtool.exe" ) ) {
					System.out.println( "Found it.  We're good." );
					return true;
				}
			}
		}
		return false;
	}

	public static boolean checkWadtool_linux () {
		if ( jar.isDirectory() ) {
			System.out.println( "Not being run as a jar, wadtool extraction not needed." );
			return true;
		}
		System.out.println( "Whelp, time to extract." );
		boolean foundWadtool = false;
		boolean foundWad = false;
		if ( systmpdir.list() != null ) {
			for ( String thing : systmpdir.list() ) {
				if ( thing.equals( "wadtool.py" ) ) {
					foundWadtool = true;
					// Both names must be seen in the same listing, in either order; the method
					// returns as soon as the second one appears.
					if ( foundWadtool && foundWad ) {
						System.out.println( "Found them.  We're good." );
						return true;
					}
				}
				if ( thing.equals( "wad.py" ) ) {
					foundWad = true;
					if ( foundWadtool && foundWad ) {
						System.out.println( "Found them.  We're good." );
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void extractWadtool_win32 () {

		extractThisToThere( "wadtool.exe", systmpdir );
		extractThisToThere( "w9xpopen.exe", systmpdir );
	}

	public static void extractWadtool_linux () {

		extractThisToThere( "wadtool.py", systmpdir );
		extractThisToThere( "wad.py", systmpdir );
	}

	public static void extractThisToThere ( String fileInJar, File destfolder ) {

		byte[] buffer = new byte[ 65536 ];
		// An existing file of the same name is kept as is, so an older copy in temp is never
		// replaced.
		if ( new File( destfolder + GUI.fs + fileInJar ).exists() ) {
			System.out.println( fileInJar + " already extracted" );
			return;
		}
		if ( jar.isDirectory() ) {
			//not running from a jar, so copy rather than extract
			copyfile( new File( jar + GUI.fs + fileInJar ), new File( destfolder + GUI.fs + fileInJar ) );
			return;
		}
		try {

			JarFile selfjar = new JarFile( jar.getPath() );
			ZipEntry entry = selfjar.getEntry( fileInJar );
			InputStream is = selfjar.getInputStream( entry );
			FileOutputStream fos = new FileOutputStream( destfolder + GUI.fs + fileInJar );

			int numbytes;
			long start = Calendar.getInstance().getTimeInMillis();
			// Copies in 64 KiB chunks until the entry's stream reports end of input.
			while ( ( numbytes = is.read( buffer ) ) != -1 ) {
				fos.write( buffer, 0, numbytes );
			}
			fos.close();
			is.close();
			selfjar.close();
			long end = Calendar.getInstance().getTimeInMillis();
			System.out.println( "Extracted " + fileInJar + " to " + destfolder + " in " + ( end - start ) + " milliseconds." );
		}
		catch ( Exception e ) {
			// Failures such as a missing entry are only printed; nothing reaches the caller.
			e.printStackTrace();
		}

	}

	public static void copyfile ( File srcfile, File destfile ) {
		try {
			InputStream in = new FileInputStream( srcfile );
			OutputStream out = new FileOutputStream( destfile );
			// Transfer bytes from in to out
			byte[] buf = new byte[ 4096 ];
			int len;
			// Stops on a zero or negative count; a read of a file stream blocks rather than return
			// 0, so this ends at end of file.
			while ( ( len = in.read( buf ) ) > 0 ) {
				out.write( buf, 0, len );
			}
			in.close();
			out.close();
			System.out.println( srcfile.getName() + " copied to " + destfile.getPath() );
		}
		catch ( FileNotFoundException ex ) {
			System.out.println( ex.getMessage() + " in the specified directory." );
		}
		catch ( IOException e ) {
			System.out.println( e.getMessage() );
		}
	}

	public static void printUsage () {
		System.out.println(
				"Usage:\n" +
				"    -eo <wadfile>\n" +
				"        Extracts wadfile using ogun's tool.\n\n" +
				"    -en <wadfile>\n" +
				"        Extracts wadfile using the native java method.\n\n" +
				"    -co <folder>\n" +
				"        Compiles folder into a wadfile using ogun's tool.\n\n" +
				"    -cn <folder>\n" +
				"        Compiles folder into a wadfile using the native java method.\n\n" +
				"    -nolnf\n" +
				"        Runs the tool without setting the system look and feel.\n" +
				"        (Cannot be used with the other switches for obvious reasons." );
	}

	public static void main ( String args[] ) {
		boolean lnf = true;
		// The OS name picks which helper pair is placed; on any other system nothing is extracted.
		if ( System.getProperty( "os.name" ).contains( "Win" ) ) { //only win needed for exes
			extractWadtool_win32();
		} else if ( System.getProperty( "os.name" ).contains( "Linux" ) ) { //only linux needed for wad.py
			extractWadtool_linux();
		}
		if ( args.length != 0 ) {
			// -nolnf is honoured only as the only argument; with other arguments it falls to the
			// command dispatch and prints usage.
			if ( args.length == 1 && args[0].equalsIgnoreCase( "-nolnf" ) ) {
				lnf = false;
			} else {
				try {
					if ( args[0].equalsIgnoreCase( "-eo" ) ) {
						try {
							// A missing second argument throws here and is printed by the
							// surrounding catch.
							File wadtoex = new File( args[1] );
							Wadtool.ogun_extract( wadtoex );
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
					} else if ( args[0].equalsIgnoreCase( "-en" ) ) {
						try {
							File wadtoex = new File( args[1] );
							new Wad( wadtoex ).extract( wadtoex.getParentFile() );
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
					} else if ( args[0].equalsIgnoreCase( "-co" ) ) {
						try {
							File foldertocomp = new File( args[1] );
							Wadtool.ogun_compile( foldertocomp );
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
					} else if ( args[0].equalsIgnoreCase( "-cn" ) ) {
						try {
							File foldertocomp = new File( args[1] );
							// Output goes next to the folder with ".WAD" appended, e.g. folder
							// /maps/level1 gives /maps/level1.WAD.
							File compwad = new File( foldertocomp.getParentFile() + GUI.fs + foldertocomp.getName() + ".WAD" );
							try {
								if ( compwad.exists() ) {
									System.err.println( "Wad exists already, rename output file? (Otherwise it will be overwritten) y/n" );
									// Reads one character at a time; a newline after a wrong
									// answer counts as another wrong answer and prints the prompt
									// again.
									char reply = ( char ) System.in.read();
									while ( reply != 'y' && reply != 'n' && reply != 'Y' && reply != 'N' ) {
										// End of input makes read return -1, which casts to the
										// same char as (char) -1, so the loop can stop instead of
										// spinning.
										if ( reply == ( char ) -1 ) { //no more input: nothing is written
											System.err.println( "No answer, nothing compiled." );
											return;
										}
										System.err.println( "Please type y or n." );
										reply = ( char ) System.in.read();
										System.out.println( reply );
									}
									// The y/n answer is passed as the third argument of
									// Wad.compile; with no existing file, true is passed.
									boolean rename = reply == 'y' || reply == 'Y';
									Wad.compile( foldertocomp, compwad, rename );
								} else {
									Wad.compile( foldertocomp, compwad, true );
								}
							}
							catch ( Exception e ) {
								e.printStackTrace();
								System.out.println( "\nThat means that you probably broke something." );
							}
						}
						catch ( Exception e ) {
							e.printStackTrace();
						}
					} else {
						printUsage();
					}
				}
				catch ( Exception ex ) {
					ex.printStackTrace();
				}
				// Any command-line action ends the program here, so the GUI never starts.
				return;
			}
		}

		if ( lnf ) {
			try {
				UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );

			}
			catch ( ClassNotFoundException ex ) {
				Logger.getLogger( Preloader.class.getName() ).log( Level.SEVERE, null, ex );
			}
			catch ( InstantiationException ex ) {
				Logger.getLogger( Preloader.class.getName() ).log( Level.SEVERE, null, ex );
			}
			catch ( IllegalAccessException ex ) {
				Logger.getLogger( Preloader.class.getName() ).log( Level.SEVERE, null, ex );
			}
			catch ( UnsupportedLookAndFeelException ex ) {
				Logger.getLogger( Preloader.class.getName() ).log( Level.SEVERE, null, ex );
			}
		}
		// Receives the original arguments, which at this point are either empty or just -nolnf.
		GUI.main( args );
	}
}
