/*
 * Builds a read-only preview of one file and shows it as the right side of either the extract or
 * the compile split pane in GUI. The constructor fixes the target pane and the lowercased
 * extension, and run then shows a loading label and calls the matching set method. Each set method
 * asks a file URL connection for the content type and takes its primary type, which the 'BM'
 * header test can override to image. Images go into a scrolling label, while text types and listed
 * extensions go into a read-only text area. Anything else asks the user whether to try text, and
 * the divider position is saved and restored around every pane swap.
 */
package org.ralritia.wadtool;

import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimeType;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The old preview code for the compile and extract panels.
 */
@Deprecated
class OldPreviewPaneler implements Runnable {

	/**
	 * Values for the task chosen at construction; any other value makes run skip both previews.
	 */
	static final int EXTRACT = 1, COMPILE = 2;
	private int task = 0;
	private final File content;
	/**
	 * Entries carry the leading dot and are lowercase, matching the way fileExtension is cut, so
	 * ".INI" and ".ini" both hit ".ini".
	 */
	final List<String> textfileExtensions = Arrays.asList( ".ini", ".txt", ".cfg", ".ae", ".x", ".lws", ".ol", ".nrm", ".nrn", ".ptl" );
	/**
	 * Set from the last dot to the end and lowercased, e.g. "Map.Data.LWS" gives ".lws"; null when
	 * the name has no dot at all.
	 */
	String fileExtension;

	public OldPreviewPaneler ( File content, int what ) {
		this.content = content;
		task = what;
		if ( content.getName().contains( "." ) )
			fileExtension = content.getName().substring( content.getName().lastIndexOf( "." ) ).toLowerCase();
		else
			fileExtension = null;
	}

	//the subtype is only reported, never used to pick the preview.
	private void setExtractPreview ( File content ) {
		// Clears the panel, which also drops the loading label run just added; this same panel is
		// put back as the right component only when the user declines the text fallback.
		GUI.extractpreviewpanel.removeAll();
		URL u;
		URLConnection uc;
		MimeType mime;
		String maintype, subtype;
		try {
			u = content.toURI().toURL();
			uc = u.openConnection();
			// The primary type decides the preview; any exception from this parse or from later
			// reads lands in the catch at the end, which logs it and leaves the split pane
			// unchanged.
			mime = new MimeType( uc.getContentType() );
			maintype = mime.getPrimaryType();
			subtype = mime.getSubType();
			mime = null;
			u = null;
			uc = null;
			System.gc();
			FileInputStream is = new FileInputStream( content );

			//read header, in order to check for bmp
			byte[] h = new byte[ 4 ];
			// Reads at most four bytes; with a file shorter than two bytes the unread slots stay
			// 0, so the 'BM' test fails and the reported type stands.
			is.read( h );
			//test (first 2 bytes) for bmp header 'BM'
			if ( h[0] == 'B' && h[1] == 'M' ) {
				// A file starting with 'B','M' is shown as an image whatever type was reported, so
				// a bitmap reported as another type still gets an image view.
				maintype = "image";
			}
			is.close();
			if ( maintype.equals( "image" ) ) {
				// The divider location is read before and set again after the swap so replacing
				// the right component does not move the user's split.
				int dividerLocation = GUI.extractSplitpane.getDividerLocation();
				JScrollPane js = new JScrollPane( new JLabel( new ImageIcon( ImageIO.read( content ) ) ) );
				// Makes each wheel or arrow step scroll 14 pixels instead of the default small
				// increment.
				js.getVerticalScrollBar().setUnitIncrement( 14 );
				GUI.extractSplitpane.setRightComponent( js );
				GUI.extractSplitpane.setDividerLocation( dividerLocation );
			} else if ( maintype.equals( "text" ) || maintype.equals( "plain" ) ) {
				FileReader f = new FileReader( content );
				char[] text = new char[ 4096 ];
				JTextArea jtp = new JTextArea();
				int read;
				// Reads 4096 chars per pass with FileReader's default charset and appends each
				// chunk to the area's text until read returns -1; an empty file leaves the area
				// empty.
				while ( ( read = f.read( text ) ) != -1 ) {
					jtp.setText( jtp.getText() + new String( text, 0, read ) );
				}
				f.close();
				text = null; //free memory
				JScrollPane scr = new JScrollPane( jtp );
				jtp.setEditable( false );
				// Moves the caret back to the start after appending, so the view opens at the top
				// of the file.
				jtp.setCaretPosition( 0 );
				jtp.setTabSize( 4 );
				jtp.setMargin( new Insets( 4, 4, 4, 4 ) );
				int dividerLocation = GUI.extractSplitpane.getDividerLocation();
				GUI.extractSplitpane.setRightComponent( scr );
				GUI.extractSplitpane.setDividerLocation( dividerLocation );
			} else {
				// A name without a dot skips the extension list and goes straight to the
				// confirmation dialog.
				if ( fileExtension != null ) {
					if ( textfileExtensions.contains( fileExtension ) ) {
						FileReader f = new FileReader( content );
						char[] text = new char[ 4096 ];
						JTextArea jtp = new JTextArea();
						int read;
						while ( ( read = f.read( text ) ) != -1 ) {
							jtp.setText( jtp.getText() + new String( text, 0, read ) );
						}
						f.close();
						text = null; //free memory
						JScrollPane scr = new JScrollPane( jtp );
						jtp.setEditable( false );
						jtp.setCaretPosition( 0 );
						jtp.setTabSize( 4 );
						jtp.setMargin( new Insets( 4, 4, 4, 4 ) );
						int dividerLocation = GUI.extractSplitpane.getDividerLocation();
						GUI.extractSplitpane.setRightComponent( scr );
						GUI.extractSplitpane.setDividerLocation( dividerLocation );
					} else {
						System.err.println( maintype + "/" + subtype );
						int showConfirmDialog =
								JOptionPane.showConfirmDialog( null,
								"Unable to determine a suitable mimtype\n (" + maintype + "/" + subtype + ").\n" +
								"Attempt to display in text anyways?", "Crap", JOptionPane.OK_CANCEL_OPTION );
						// Only OK builds the text view; Cancel or closing the dialog restores the
						// cleared preview panel.
						if ( showConfirmDialog == JOptionPane.OK_OPTION ) {
							FileReader f = new FileReader( content );
							char[] text = new char[ 4096 ];
							JTextArea jtp = new JTextArea();
							int read;
							while ( ( read = f.read( text ) ) != -1 ) {
								jtp.setText( jtp.getText() + new String( text, 0, read ) );
							}
							f.close();
							text = null; //free memory
							JScrollPane scr = new JScrollPane( jtp );
							jtp.setEditable( false );
							jtp.setCaretPosition( 0 );
							jtp.setTabSize( 4 );
							jtp.setMargin( new Insets( 4, 4, 4, 4 ) );
							int dividerLocation = GUI.extractSplitpane.getDividerLocation();
							GUI.extractSplitpane.setRightComponent( scr );
							GUI.extractSplitpane.setDividerLocation( dividerLocation );
						} else {
							int dividerLocation = GUI.extractSplitpane.getDividerLocation();
							GUI.extractSplitpane.setRightComponent( GUI.extractpreviewpanel );
							GUI.extractSplitpane.setDividerLocation( dividerLocation );
						}
					}
				} else {
					System.err.println( maintype + "/" + subtype );
					int showConfirmDialog =
							JOptionPane.showConfirmDialog( null,
							"Unable to determine a suitable mimtype\n (" + maintype + "/" + subtype + ").\n" +
							"Attempt to display in text anyways?", "Crap", JOptionPane.OK_CANCEL_OPTION );
					if ( showConfirmDialog == JOptionPane.OK_OPTION ) {
						FileReader f = new FileReader( content );
						char[] text = new char[ 4096 ];
						JTextArea jtp = new JTextArea();
						int read;
						while ( ( read = f.read( text ) ) != -1 ) {
							jtp.setText( jtp.getText() + new String( text, 0, read ) );
						}
						f.close();
						text = null; //free memory
						JScrollPane scr = new JScrollPane( jtp );
						jtp.setEditable( false );
						jtp.setCaretPosition( 0 );
						jtp.setTabSize( 4 );
						jtp.setMargin( new Insets( 4, 4, 4, 4 ) );
						int dividerLocation = GUI.extractSplitpane.getDividerLocation();
						GUI.extractSplitpane.setRightComponent( scr );
						GUI.extractSplitpane.setDividerLocation( dividerLocation );
					} else {
						int dividerLocation = GUI.extractSplitpane.getDividerLocation();
						GUI.extractSplitpane.setRightComponent( GUI.extractpreviewpanel );
						GUI.extractSplitpane.setDividerLocation( dividerLocation );
					}
				}
			}
		} catch ( Exception ex ) {
			Logger.getLogger( GUI.class.getName() ).log( Level.SEVERE, null, ex );
		}
	}

	/**
	 * Same decision path as the extract preview, but it clears and restores compilepreviewpanel
	 * and swaps the right side of compileSplitpane.
	 */
	private void setCompilePreview ( File content ) {
		GUI.compilepreviewpanel.removeAll();
		URL u;
		URLConnection uc;
		MimeType mime;
		String maintype, subtype;
		try {
			u = content.toURI().toURL();
			uc = u.openConnection();
			mime = new MimeType( uc.getContentType() );
			maintype = mime.getPrimaryType();
			subtype = mime.getSubType();
			mime = null;
			u = null;
			uc = null;
			System.gc();
			FileInputStream is = new FileInputStream( content );

			//read header, in order to check for bmp
			byte[] h = new byte[ 4 ];
			is.read( h );
			//test (first 2 bytes) for bmp header 'BM'
			if ( h[0] == 'B' && h[1] == 'M' ) {
				maintype = "image";
			}
			is.close();
			if ( maintype.equals( "image" ) ) {
				int dividerLocation = GUI.compileSplitpane.getDividerLocation();
				JScrollPane js = new JScrollPane( new JLabel( new ImageIcon( ImageIO.read( content ) ) ) );
				js.getVerticalScrollBar().setUnitIncrement( 14 );
				GUI.compileSplitpane.setRightComponent( js );
				GUI.compileSplitpane.setDividerLocation( dividerLocation );
			} else if ( maintype.equals( "text" ) || maintype.equals( "plain" ) ) {
				FileReader f = new FileReader( content );
				char[] text = new char[ 4096 ];
				JTextArea jtp = new JTextArea();
				int read;
				while ( ( read = f.read( text ) ) != -1 ) {
					jtp.setText( jtp.getText() + new String( text, 0, read ) );
				}
				f.close();
				text = null; //free memory
				JScrollPane scr = new JScrollPane( jtp );
				jtp.setEditable( false );
				jtp.setCaretPosition( 0 );
				jtp.setTabSize( 4 );
				jtp.setMargin( new Insets( 4, 4, 4, 4 ) );
				int dividerLocation = GUI.compileSplitpane.getDividerLocation();
				GUI.compileSplitpane.setRightComponent( scr );
				GUI.compileSplitpane.setDividerLocation( dividerLocation );
			} else {
				// Reached only when the reported type is neither image nor text; a listed
				// extension such as ".cfg" is then shown as text without asking.
				if ( fileExtension != null ) {
					if ( textfileExtensions.contains( fileExtension ) ) {
						FileReader f = new FileReader( content );
						char[] text = new char[ 4096 ];
						JTextArea jtp = new JTextArea();
						int read;
						while ( ( read = f.read( text ) ) != -1 ) {
							jtp.setText( jtp.getText() + new String( text, 0, read ) );
						}
						f.close();
						text = null; //free memory
						JScrollPane scr = new JScrollPane( jtp );
						jtp.setEditable( false );
						jtp.setCaretPosition( 0 );
						jtp.setTabSize( 4 );
						jtp.setMargin( new Insets( 4, 4, 4, 4 ) );
						int dividerLocation = GUI.compileSplitpane.getDividerLocation();
						GUI.compileSplitpane.setRightComponent( scr );
						GUI.compileSplitpane.setDividerLocation( dividerLocation );
					} else {
						System.err.println( maintype + "/" + subtype );
						int showConfirmDialog =
								JOptionPane.showConfirmDialog( null,
								"Unable to determine mimtype (" + maintype + "/" + subtype + ").\n" +
								"Attempt to display in text anyways?", "Crap", JOptionPane.OK_CANCEL_OPTION );
						if ( showConfirmDialog == JOptionPane.OK_OPTION ) {
							FileReader f = new FileReader( content );
							char[] text = new char[ 4096 ];
							JTextArea jtp = new JTextArea();
							int read;
							while ( ( read = f.read( text ) ) != -1 ) {
								jtp.setText( jtp.getText() + new String( text, 0, read ) );
							}
							f.close();
							text = null; //free memory
							JScrollPane scr = new JScrollPane( jtp );
							jtp.setEditable( false );
							jtp.setCaretPosition( 0 );
							jtp.setTabSize( 4 );
							jtp.setMargin( new Insets( 4, 4, 4, 4 ) );
							int dividerLocation = GUI.compileSplitpane.getDividerLocation();
							GUI.compileSplitpane.setRightComponent( scr );
							GUI.compileSplitpane.setDividerLocation( dividerLocation );
						} else {
							int dividerLocation = GUI.compileSplitpane.getDividerLocation();
							GUI.compileSplitpane.setRightComponent( GUI.compilepreviewpanel );
							GUI.compileSplitpane.setDividerLocation( dividerLocation );
						}
					}
				} else {
					System.err.println( maintype + "/" + subtype );
					int showConfirmDialog =
							JOptionPane.showConfirmDialog( null,
							"Unable to determine mimtype (" + maintype + "/" + subtype + ").\n" +
							"Attempt to display in text anyways?", "Crap", JOptionPane.OK_CANCEL_OPTION );
					// Confirming reads the file as text anyway; any other answer puts the emptied
					// compile preview panel back.
					if ( showConfirmDialog == JOptionPane.OK_OPTION ) {
						FileReader f = new FileReader( content );
						char[] text = new char[ 4096 ];
						JTextArea jtp = new JTextArea();
						int read;
						while ( ( read = f.read( text ) ) != -1 ) {
							jtp.setText( jtp.getText() + new String( text, 0, read ) );
						}
						f.close();
						text = null; //free memory
						JScrollPane scr = new JScrollPane( jtp );
						jtp.setEditable( false );
						jtp.setCaretPosition( 0 );
						jtp.setTabSize( 4 );
						jtp.setMargin( new Insets( 4, 4, 4, 4 ) );
						int dividerLocation = GUI.compileSplitpane.getDividerLocation();
						GUI.compileSplitpane.setRightComponent( scr );
						GUI.compileSplitpane.setDividerLocation( dividerLocation );
					} else {
						int dividerLocation = GUI.compileSplitpane.getDividerLocation();
						GUI.compileSplitpane.setRightComponent( GUI.compilepreviewpanel );
						GUI.compileSplitpane.setDividerLocation( dividerLocation );
					}
				}
			}
		} catch ( Exception ex ) {
			Logger.getLogger( GUI.class.getName() ).log( Level.SEVERE, null, ex );
		}
	}

	@Override
	public void run () {
		// Dispatches on the task fixed in the constructor; the loading label is added first
		// because each set method starts by clearing the same panel.
		switch ( task ) {
			case EXTRACT:
				GUI.extractpreviewpanel.add( new JLabel( "Loading..." ) );
				setExtractPreview( content );
				break;
			case COMPILE:
				GUI.compilepreviewpanel.add( new JLabel( "Loading..." ) );
				setCompilePreview( content );
				break;
		}
		System.gc();
	}
}
