/*
 * Provides a MIDP canvas that games draw into through an off-screen back buffer, which paint
 * copies to the physical screen whenever flushFrame requests it. Key events are recorded into two
 * boolean arrays that the isXxxPressed, waitForKey and prompt methods poll, and throttle switches
 * the shared active flag off to skip drawing when frames run late. Fixed-point trig tables scaled
 * by 128 feed a perspective projection, JAR text resources are read byte by byte into lines
 * wrapped to a pixel width, record stores hold an application code and a registration marker, and
 * an array of media players plays sounds by priority. initScreen must run before any drawing or
 * text call, because it creates the graphics and font that every later call uses, and
 * initTrigTables must run before projectPoint.
 */
package unnamed;

import GP.MainPRG;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {
	// FIELDS....................................................................
	// ....phone dependent......................
	public int keyUp = getKeyCode(Canvas.UP);// up
	public int keyDown = getKeyCode(Canvas.DOWN);// down
	public int keyLeft = getKeyCode(Canvas.LEFT);// left
	public int keyRight = getKeyCode(Canvas.RIGHT);// right
	public int keyFire = getKeyCode(Canvas.FIRE);

	/**
	 * Pressed state for key codes 0..99; keyPressed and keyReleased ignore codes outside -99..99,
	 * so every stored code fits one of the two arrays.
	 */
	private boolean[] keyStates = new boolean[100];
	/**
	 * Negative key codes are stored at index -keyCode, so code -5 lands at index 5.
	 */
	private boolean[] negativeKeyStates = new boolean[100]; // states of negative key codes

	public boolean initialized		= true;
	/**
	 * Set together with redrawPending, this makes the next paint blank the whole physical screen
	 * once before the back buffer is copied.
	 */
	public boolean clearPending	= true;
	/**
	 * Set by flushFrame and cleared by paint, so the back buffer is copied only for frames that
	 * were flushed.
	 */
	public boolean redrawPending	= false;

	public Font font				= null;
	public int fontHeight			= 8;
	public int fontHalfHeight		= 4;

	/**
	 * When set, the next flushFrame first shows messageText on a full-screen message.
	 */
	public boolean messagePending		= false;
	public String messageText				= "Pause";

	/**
	 * Set by readPage to the index of the matched line, or to the next free index after the whole
	 * resource was read.
	 */
	public int lineCount;
	/**
	 * Trig table values are scaled by 128 = 1 << 7, so a product shifted right by 7 returns to
	 * unscaled units.
	 */
	public short fixedShift	= 7;

	// ....text array.........................
	public byte[] readBuffer 		= null;
	/**
	 * Size of each block read from a resource and of readBuffer.
	 */
	public int bufferSize	= 1024;
	public InputStream inputStream;

	/**
	 * Set by readLine only when a read hits end of stream before any character of the line was
	 * collected.
	 */
	public boolean endOfText	= false;
	/**
	 * Absolute count of bytes consumed so far; readByte advances it before using it, so the first
	 * byte is position 1.
	 */
	public int bufferPos		= 0;
	public int totalLength		= 0;
	/**
	 * Total bytes loaded from the stream so far; a new block is read once bufferPos passes it.
	 */
	public int bufferEnd		= 0;
	/**
	 * Offset that maps the absolute bufferPos to an index in readBuffer for the block currently
	 * loaded.
	 */
	public int bufferBase		= 0;

	// timing .................................................................
	public long timeDebt;
	public long lastTime;
	/**
	 * Every drawing method returns without drawing while this is false; throttle clears it to skip
	 * frames.
	 */
	public boolean active;
	/**
	 * When true, drawText draws nothing.
	 */
	public boolean textHidden = false;
	public Random random = new Random();
	// variables for space view .............................................
	public int cameraX,cameraY,cameraZ;
	/**
	 * projScaleX/Y multiply the world offset, and perspectiveFactor and perspectiveOffset form the
	 * depth divisor in computeOffset and projectPoint.
	 */
	public short projScaleX, projScaleY;
	public short perspectiveFactor, perspectiveOffset;
	/**
	 * Intermediate results of projectPoint, kept in fields rather than locals.
	 */
	public int rotatedX, rotatedY, rotatedZ;
	public long offsetX, offsetY, offsetZ;
	public int relX, relY, relZ;
	/**
	 * Screen point that the camera axis projects to, set by initScreen.
	 */
	public short centerX, centerY;
	/**
	 * Shared result of computeOffset and projectPoint; each call overwrites it, so callers must
	 * copy the two values before the next call.
	 */
	public short[] screenPos = new short[2];
	/**
	 * 361 entries so both 0 and 360 degrees are valid indices.
	 */
	public int[] sinTable = new int[361];
	public int[] cosTable = new int[361];
	// variables for screen .........................
	public Graphics graphics;
	/**
	 * Off-screen image of bufferWidth x bufferHeight; graphics draws into it and paint copies it
	 * to the screen.
	 */
	public Image backBuffer;
	/**
	 * Top-left screen position of the back buffer, chosen to centre it on the display.
	 */
	public int viewportX, viewportY;
	public int bufferWidth, bufferHeight;
	public int screenWidth, screenHeight;
	public int clipX, clipWidth, clipY, clipHeight;
	public int graphicsUnused;
	/**
	 * Images indexed by callers from 0 to 599; an empty slot is skipped when drawing.
	 */
	public Image[] bobImages = new  Image[600];// bobs ..............................
	public long tick = 0;
	/**
	 * hideNotify sets hidden only once wasShown is true.
	 */
	public boolean wasShown								= false;
	public boolean hidden					= false;
	/**
	 * Store shared by openStore, addRecord, setRecord, getRecord and closeStore; openStore must
	 * succeed before the others are used.
	 */
	public RecordStore recordStore;

	// .......................................................................
	public int[] playerPriorities = new int[10];
	public InputStream[] playerStreams = new InputStream[10];
	public Player[] players = new Player[10];
	public boolean soundEnabled = true;
	/**
	 * Slot of the sound started last, with 0 meaning none, so slot 0 never takes part in the
	 * priority check.
	 */
	public int currentPlayer = 0;

	/**
	 * Sizes the back buffer to the requested size, shrunk to the screen, and centres it. Example:
	 * a 176x208 screen with a 128x128 target keeps 128x128 and places it at (24, 40).
	 */
	public void initScreen(int targetWidth, int targetHeight) {
		bufferWidth = targetWidth;
		bufferHeight = targetHeight;

		// ..........................................
		// ..set size of front canvas ...............
		// ..snap to physical screen dimensions......
		// ..........................................
		screenWidth				= getWidth();
		screenHeight			= getHeight();
		// Two particular reported heights are replaced by larger values before clamping and
		// centring.
		if(screenHeight == 146) screenHeight = 160;
		if(screenHeight == 112) screenHeight = 128;
		// The buffer can only shrink to the screen, never grow beyond the requested size.
		if (screenWidth <= bufferWidth)		bufferWidth		= screenWidth;
		if (screenHeight <= bufferHeight)	bufferHeight	= screenHeight;

		// Half the leftover space on each side; 0 when the buffer fills that dimension.
		viewportX	= (screenWidth - bufferWidth) >> 1;
		viewportY	= (screenHeight - bufferHeight) >> 1;

		clipX		= 0;
		clipWidth	= bufferWidth;
		clipY		= 0;
		clipHeight	= bufferHeight;

		backBuffer = null;
		backBuffer = Image.createImage(bufferWidth, bufferHeight);

		// All later drawing goes to this graphics object, so nothing can be drawn before this line
		// has run.
		graphics = backBuffer.getGraphics();

		// Seeds the generator with the current time, so random sequences differ between runs.
		random.setSeed(System.currentTimeMillis());
		// default settings for 3d camera and perspective
		cameraX = 0;
		cameraY = 1000;
		cameraZ = -1000;

		// set defaults for display and projection
		projScaleX = 1000;
		projScaleY = 1000;
		perspectiveFactor = 48;
		perspectiveOffset = 9500;

		// For a 128x128 buffer this gives centreX 63 and centreY 59, the screen point where world
		// offset (0, 0) projects.
		centerX = (short) ((bufferWidth >> 1) - 1); 	// screen offset
		centerY = (short) ((bufferHeight >> 1) - 5); 	// screen offset

		clearPending = true;
		redrawPending = true;

		applyFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	} // initScreen.............................................................

	/**
	 * Selects the font for textWidth and drawText and caches its height and half height.
	 */
	private void applyFont(int face, int style, int size) {
		// sets the font
		font = Font.getFont(face, style, size);
		graphics.setFont(font);

		fontHeight = getFontHeight();
		fontHalfHeight = fontHeight >> 1;
	} // ...........................................................................................

	private int textWidth(String string) {
		// returns the width of string in pixels, in the font last selected with 'applyFont()'
		return font.stringWidth(string);
	} // ...........................................................................................

	private int getFontHeight() {
		// returns height of font, in pixels
		return font.getHeight();
	} // ...........................................................................................

	/**
	 * Scans for break candidates (a space, a dot or the last character) and measures the text
	 * before each; at the first candidate whose prefix is too wide, returns the text up to and
	 * including the previous candidate. Example: "ab cd ef" where "ab cd e" is too wide returns
	 * "ab cd " with its trailing space. If even the first candidate's prefix is too wide, only the
	 * first character is returned.
	 */
	private String wrapLine(String source, int screenWidth) {
		// returns the longest start of source that fits, broken after a space or dot
		int dotPos = 0;
		for(int i = 0; i < source.length(); i++){
			if( (source.charAt(i) == ' ') |
			 (source.charAt(i) == '.') |
			 (i == source.length() - 1) ) {
				String line = source.substring(0, i);
				int width = textWidth(line);
				if(width > screenWidth) {
					return source.substring(0, dotPos + 1);
				}
				else {
					dotPos = i;
				}
			}
		}
		// Reached when no measured prefix is wider than screenWidth, so the whole string is
		// returned.
		return source;
	}

	/**
	 * Reads the resource from its start, maps each line's characters and wraps it to paraWidth
	 * into lines[] from index lineStart. When the index of a source line's final piece equals
	 * lineNumber, returns field wordNumber of that line via getToken; otherwise reads to the end
	 * and returns "". lines must have room for every wrapped line up to the match or to the end.
	 */
	public String readPage(String fileName, int lineNumber, int wordNumber, String[] lines, int lineStart, int paraWidth) {
		int l = lineStart; // line number

		openResource(fileName);

		// endOfText is set only when a read finds nothing at the start of a line, so a last line
		// without a line break is still processed.
		while(!endOfText)  {
			String str = readLine();
			if(!endOfText) {
				// if not at end of file read new text line
				String outstr = mapString(str);
				// ..note words might be longer than one page width
				while(textWidth(outstr) > paraWidth) {
					// continue breaking down line till it fits on a page
					lines[l] = wrapLine(outstr, paraWidth);
					// Keeps the remainder after the wrapped prefix and loops until what is left
					// fits.
					outstr = outstr.substring(lines[l].length(), outstr.length());
					l ++;
				}
				lines[l] = outstr;
				// Compared only after a source line is fully wrapped, so only the last piece of
				// each source line can match.
				if(lineNumber == l) {
					closeResource();
					lineCount = l;
					return getToken(lines[l], wordNumber);
				}
				l += 1;
			}
		}
		// Without a match, lineCount is the index after the last filled line.
		closeResource();
		lineCount = l;
		return "";
	}	// ...............................................................................................

	/**
	 * alignment 1 is left, 0 is centre and -1 is right, all anchored at the top; any other value
	 * leaves anchor 0, which MIDP treats as top-left. With shadow_flag 1, a black copy is drawn
	 * one pixel down and right before the white text.
	 */
	public void drawText(int shadow_flag, int x, int y, String text, int alignment) {
		if(!active) return;
		if(!textHidden) {
			final int ALIGN_LEFT		= 1;
			final int ALIGN_CENTER		= 0;
			final int ALIGN_RIGHT		= -1;
			int align=0;
			if (alignment==ALIGN_LEFT)		align=Graphics.TOP + Graphics.LEFT;
			if (alignment==ALIGN_CENTER)	align=Graphics.TOP + Graphics.HCENTER;
			if (alignment==ALIGN_RIGHT)		align=Graphics.TOP + Graphics.RIGHT;
			if (shadow_flag==1) {
				graphics.setColor(0);
				graphics.drawString(text, x+1, y+1, align);
			}
			graphics.setColor(255, 255, 255);
			graphics.drawString(text, x, y, align);
		}
	}// .....................................................
	/**
	 * Loads "<name in lower case>.png" from the JAR into the slot; on IOException the slot keeps
	 * its previous content.
	 */
	public void loadImage(int index, String name) {
        try {
        	bobImages[index] = Image.createImage(name.toLowerCase() + ".png");
		} catch(IOException e) {
		}
	}	// .....................................................
	public void clearKeys(){
		for(short i=0; i<keyStates.length ; i++) keyStates[i] = false;
		for(short i=0; i<negativeKeyStates.length ; i++) negativeKeyStates[i] = false;
	}

	/**
	 * Returns 0 for an empty slot; the image size is narrowed to short.
	 */
	public short getBobHeight(int index) {
		if(bobImages[index] != null) return (short)(bobImages[index].getHeight());
		return 0;
	}
	public short getBobWidth(int index){
		if(bobImages[index] != null) return (short)(bobImages[index].getWidth());
		return 0;
	}

	/**
	 * Anchors the image by its top-left corner, whereas drawBob centres it on (x, y).
	 */
	public void drawBobTopLeft(int index, int x, int y) {
		if(active) { if(bobImages[index] != null) graphics.drawImage(bobImages[index], x, y, Graphics.LEFT | Graphics.TOP); }
	}
	public void drawBob(int index, int x, int y) {
		if(active) {
			if(bobImages[index] != null) {
				graphics.drawImage(bobImages[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
			else System.out.println("Bob [" + index + "] not avail");
		}
	}

	/**
	 * When both clearPending and redrawPending are set, fills the whole physical screen black,
	 * requests one more repaint and clears clearPending so this happens once. Then, if active, it
	 * copies the back buffer to the viewport and clears redrawPending. The graphics parameter
	 * hides the field, so this drawing goes to the screen.
	 */
	public void paint(Graphics graphics) {
		// called by system repaint() to redraw front canvas
		if (clearPending&redrawPending) {
			// refill with black over the full screen
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			repaint();
			clearPending = false;
		}
		if (active && redrawPending) {
		    redrawPending = false;
		    graphics.drawImage(backBuffer, viewportX, viewportY, Graphics.TOP | Graphics.LEFT);
		}

	}	// .....................................................

	/**
	 * Degrees must be 0..360 because they are used as array indices; results are scaled by 128.
	 */
	public int getSin(int degrees) {
		return sinTable[degrees];
	}
	public int getCos(int degrees) {
		return cosTable[degrees];
	}	// .....................................................
	/**
	 * Exact values at 17 points, scaled by 128, are filled in between by linear interpolation, so
	 * every index 0..360 is set.
	 */
	public void initTrigTables() {
		// prestore trig for: 0,22,45,68,90,112,135,158,180,202,225,248,270,292,315,338,360 degrees
		sinTable[0]			= 128;														// prestore sin
		sinTable[22]		= 117;
		sinTable[45]		= 89;
		sinTable[68]		= 47;
		sinTable[90]		= 0;
		sinTable[112]		= -47;
		sinTable[135]		= -89;
		sinTable[158]		= -117;
		sinTable[180]		= -128;
		sinTable[202]		= -117;
		sinTable[225]		= -89;
		sinTable[248]		= -47;
		sinTable[270]		= 0;
		sinTable[292]		= 47;
		sinTable[315]		= 89;
		sinTable[338]		= 117;
		sinTable[360]		= 128;
		cosTable[0]			= 0;														// prestore cos
		cosTable[22]		= 47;
		cosTable[45]		= 89;
		cosTable[68]		= 117;
		cosTable[90]		= 128;
		cosTable[112]		= 117;
		cosTable[135]		= 89;
		cosTable[158]		= 47;
		cosTable[180]		= 0;
		cosTable[202]		= -47;
		cosTable[225]		= -89;
		cosTable[248]		= -117;
		cosTable[270]		= -128;
		cosTable[292]		= -117;
		cosTable[315]		= -89;
		cosTable[338]		= -47;
		cosTable[360]		= 0;
		// interpolate linearly between the known points
		interpolateTrig(0,22);
		interpolateTrig(22,45);
		interpolateTrig(45,68);
		interpolateTrig(68,90);
		interpolateTrig(90,112);
		interpolateTrig(112,135);
		interpolateTrig(135,158);
		interpolateTrig(158,180);
		interpolateTrig(180,202);
		interpolateTrig(202,225);
		interpolateTrig(225,248);
		interpolateTrig(248,270);
		interpolateTrig(270,292);
		interpolateTrig(292,315);
		interpolateTrig(315,338);
		interpolateTrig(338,360);
	} // .....................................................................................
	/**
	 * Integer linear interpolation between two set entries. Example for 0..22: sine goes from 128
	 * to 117, so index 11 gets 128 + (-11 * 11) / 22 = 128 - 5 = 123, because Java division
	 * truncates toward zero.
	 */
	private void interpolateTrig(int startIndex, int endIndex) {
		// interpolates between two points in trig. tables
		int s1 = sinTable[startIndex];
		int s2 = sinTable[endIndex];
		int c1 = cosTable[startIndex];
		int c2 = cosTable[endIndex];
		int m = endIndex - startIndex;
		for(int i = (startIndex + 1); i < endIndex; i++) {
			sinTable[i] = s1 + (s2 - s1) * (i - startIndex) / m;
			cosTable[i] = c1 + (c2 - c1) * (i - startIndex) / m;
		}
	}	// .....................................................

	/**
	 * Wraps a remainder into 0..value2-1 for positive value2. Example: positiveMod(-30, 360) gives
	 * -30, then adds 360 to return 330. A value2 of 0 throws ArithmeticException.
	 */
	public static int positiveMod(int value1, int value2) {
		int result = value1 - (value1 / value2) * value2;
		if(result < 0) result = result + value2;
		return result;
	}

	/**
	 * Reads the whole resource once only to count its bytes, then closes it; returns 0 if the
	 * resource is missing or a read fails. openResource opens a second stream afterwards, since
	 * this one has been consumed.
	 */
	private int measureResource(String strFilename) {
		int bytesRead = -2;
		int dataRead = 0;
		readBuffer		= null;
		inputStream		= null;

		System.gc();
		readBuffer		= new byte[bufferSize];

		inputStream = getClass().getResourceAsStream(strFilename.toLowerCase());
		if(inputStream == null) return 0;
		try {
			// bytesRead starts at -2 so the loop runs at least once; a read of -1 or 0 ends it.
			while((bytesRead != -1) & (bytesRead != 0)){ // read from input stream
				bytesRead = inputStream.read(readBuffer);
				if(bytesRead != -1) dataRead += bytesRead;
			}
			inputStream.close();
		}
		catch (IOException e) {
			inputStream = null;
			dataRead = 0;
		}

		return dataRead;
	}

	/**
	 * Resets the block state, measures the resource and then opens a fresh stream for readByte.
	 * Returns false for a missing resource and also for an empty one, since a length of 0 counts
	 * as failure.
	 */
	public boolean openResource(String strFilename) { // access file for reading from JAR...
		endOfText		= false;
		bufferEnd		= 0;
		bufferPos 		= 0;
		bufferBase		= 0;
		inputStream		= null;
		totalLength		= measureResource(strFilename.toLowerCase());
		if(totalLength == 0) return false;

		inputStream = getClass().getResourceAsStream(strFilename.toLowerCase());
		if(inputStream == null) return false;

		readBuffer = null;
		readBuffer		= new byte[bufferSize];

		// check that the input stream is not null...
		if (inputStream == null) {
			return false;   // ..return failure status as false...
		} // ...........................end of if null................
		return true;//the method was successful
	} //true ...........end of method: open file...............

	/**
	 * Must follow a successful openResource; a null stream makes inputStream.close throw
	 * NullPointerException, which this IOException handler does not catch. Afterwards the position
	 * state is reset and the buffer dropped.
	 */
	public void closeResource(){ // close file...
		try { // Don't forget to close the resource...
			inputStream.close();
			endOfText = false;
		}
		catch (IOException e) {
			// not much we can do if an IOException comes along when closing the resource!
		}
		// ...and make some space for some more...
		endOfText				= false;
		readBuffer				= null;
		bufferPos				= 0;
		bufferEnd				= 0;
		bufferBase				= 0;
		System.gc();
	}

	/**
	 * Advances bufferPos, reads the next block once it passes bufferEnd and returns the byte
	 * sign-extended, so bytes of 128 and above come back negative. Example: the first call reads
	 * 1024 bytes, giving bufferEnd 1024, bufferBase 1024 and index 1 - 1024 + 1023 = 0. At
	 * position 1025 a 300-byte read gives bufferEnd 1324, bufferBase 2048 and index 0 again.
	 * Returns -1 at end of stream and 0 on an exception.
	 */
	private int readByte() {
		byte b		= 0;
		bufferPos++;
		if(bufferPos > bufferEnd) { // load new block from resource
			int bytesRead = 0;
			try{ // read as much as possible from the resource ..
				bytesRead = inputStream.read(readBuffer);
				if((bytesRead == -1) | (bytesRead == 0)) return -1; // end of stream!
			}
			catch (Exception e) {
				return 0;
			}
			bufferEnd += bytesRead;
			bufferBase = bufferEnd - bytesRead + bufferSize;
		}
		b = readBuffer[(bufferPos - bufferBase + bufferSize - 1)];
		return b;
	}
	// .........................end of readByte..................

	public String readLine() {
		char ch = 0;
		String line = "";
		int b=-2;
		// read till the new line, carriage return or end of file
		while((ch != '\n') && (ch != '\r') && (b != -1) && (b != 0)) {
			b=readByte();
			if(((b == -1) | (b == 0)) & (line.length() == 0)) endOfText = true;
			ch = (char)(byte)b;//get the next character
			if((ch != '\n') && (ch != '\r') && (b != -1) && (b != 0)) line = line + ch;
		}
		// After a CR one more byte is read and discarded, whatever it is.
		if(ch == '\r') readByte(); // skip the second character of the line break
		return line;
	}	// .........................end of readLine()................

	/**
	 * Keeps digits and every '-' in order, so "a-1b2" becomes "-12" and gives -12. With no digits
	 * left, or a '-' inside the digits as in "3-4", Integer.parseInt throws NumberFormatException.
	 */
	public static int parseNumber(String str) {
	// strip str of all non digit numbers. If stripped str includes no valid
	// numbers then parseInt will throw it's exception.
		String cleanStr = "";
		for(int i=0; i < str.length(); i++){//look at each character in the String.
			if( (str.charAt(i) >= '0' & str.charAt(i) <= '9') | str.charAt(i) == '-'){
				cleanStr = cleanStr + str.charAt(i);//If it is a digit then keep it.
			}
		}
		// we may now have a valid numerical string! we'll see
		return Integer.parseInt(cleanStr);
	} //..............................End of parseNumber ......................

	// GET FIELD..................................
	public static String getToken(String string, int field){
	// return a part of a string
	// fields end with ',' or '#', the entire line is returned for field -1
    int i=0;
    int pos=0;
    if(field==-1) return string;
    for (i=0; i<string.length(); i++){
        if( (string.charAt(i) == ',') | (string.charAt(i) == '#')) {
            field--;
            if(field==0) return string.substring(pos, i);
            pos = i + 1;
        } // ........................end of if.........................
    } // ....................end of for loop..........................
    return string.substring(pos, i);
	} // ..................end of getToken()..........................

	/**
	 * Returns 1, -1 or 0 by sign; sign below does the same for int.
	 */
	public static short signOf(short value){
	// return the sign of the value (+/- 1) or 0 if it's 0
		if(value > 0) return 1;
		if(value < 0) return -1;
		return 0;
	} // ...........................end of method: sign.......................

	/**
	 * hidden is set only after the canvas was marked as shown.
	 */
	public void hideNotify() {
		if(!hidden & wasShown) hidden = true;
		System.out.println("..hide notify");
	}

	public static int absolute(int value) {
		return Math.abs(value);
	}

	public GameCanvas(MainPRG app) {
	}

	/**
	 * Looks only at the low byte of c: chars whose low byte is 1..127 are returned unchanged, each
	 * listed negative byte value is replaced by a fixed char code, and any other char is returned
	 * unchanged.
	 */
	private static char mapChar(char c) {
		// converts accented characters read as signed bytes
		byte b = (byte)c;
		if(b>0) return c;
		if(b == -2)  return (char)222;
		if(b == -3)  return (char)253;
		if(b == -4)  return (char)252;
		if(b == -5)  return (char)251;
		if(b == -6)  return (char)250;
		if(b == -7)  return (char)249;
		if(b == -10) return (char)246;
		if(b == -11) return (char)245;
		if(b == -12) return (char)244;
		if(b == -13) return (char)243;
		if(b == -14) return (char)242;
		if(b == -15) return (char)241;
		if(b == -16) return (char)240;
		if(b == -17) return (char)239;
		if(b == -18) return (char)238;
		if(b == -19) return (char)237;
		if(b == -20) return (char)236;
		if(b == -21) return (char)235;
		if(b == -22) return (char)234;
		if(b == -23) return (char)233;
		if(b == -24) return (char)232;
		if(b == -25) return (char)231;
		if(b == -26) return (char)230;
		if(b == -27) return (char)229;
		if(b == -28) return (char)228;
		if(b == -29) return (char)227;
		if(b == -30) return (char)226;
		if(b == -31) return (char)225;
		if(b == -32) return (char)224;
		if(b == -33) return (char)223;
		return c;
	} // ..............................................
	/**
	 * Applies mapChar to every character, so readPage measures and stores the mapped text.
	 */
	private String mapString(String source) {
		String outstr = "";
		for(int i = 0 ; i <= (source.length() - 1) ; i++) {
			char chr = mapChar(source.charAt(i));
			outstr += chr;
		}
		return outstr;
	}

	public static short sign(int value){
		return (value < 0 ? (short) -1 : (value > 0 ? (short) 1 : (short) 0));
	} // ...........................end of method.......................
	/**
	 * Negative codes are looked up at index -keyCode; a code outside -99..99 throws
	 * ArrayIndexOutOfBoundsException here, unlike in keyPressed.
	 */
	public boolean isKeyDown(int keyCode){ // returns true if arg. key is currently pressed
		if(keyCode>=0) return keyStates[keyCode];
		else return negativeKeyStates[-keyCode];
	} // ...............................endof method: is key down................

	/**
	 * Called by the system on key release; codes outside -99..99 are ignored.
	 */
	public void keyReleased(int keyCode) {
		if(keyCode >= 100) return;
		if(keyCode <= -100) return;
		if(keyCode >= 0) {
			keyStates[keyCode] = false;
			return;
		}
		negativeKeyStates[-keyCode] = false;
	}

	public void keyPressed(int keyCode) {
		if(keyCode >= 100) return;
		if(keyCode <= -100) return;
		if(keyCode >= 0) {
			keyStates[keyCode] = true;
			return;
		}
		negativeKeyStates[-keyCode] = true;
	}

	/**
	 * Used by the prompts to consume a press so that it acts only once, with no range check.
	 */
	public void releaseKey(int keyCode) {
		if(keyCode >= 0) {
			keyStates[keyCode] = false;
			return;
		}
		negativeKeyStates[-keyCode] = false;
	}

	public void resetKeys() {
		for(short i=0; i<keyStates.length ; i++) keyStates[i] = false;
		for(short i=0; i<negativeKeyStates.length ; i++) negativeKeyStates[i] = false;
	}

	/**
	 * Scans codes -99..99 repeatedly until one is down, relying on keyPressed to update the arrays
	 * while it spins. When several keys are down, the highest code wins, and code 0 can never end
	 * the wait.
	 */
	public short waitForKey() {
		// busy waits until a key is down and returns its key code
		short key = 0;
		while(key == 0) {
			for(short code = (short)(-negativeKeyStates.length + 1); code < keyStates.length; code++) {
				if(isKeyDown(code)) key = code;
			}
		}
		return key;
	}

	/**
	 * Restarts the frame clock and enables drawing; timeDebt is left as it is.
	 */
	public void startTiming() {
		lastTime = System.currentTimeMillis();
		active = true;
	}

	/**
	 * Adds the frame budget minus the elapsed time to timeDebt. Example with frameTime 50: a 30 ms
	 * frame adds 20, spins about 20 ms and keeps drawing on. An 80 ms frame adds -30, which turns
	 * active off so the next frame's drawing is skipped. Once the debt falls below -8 frames (-400
	 * here), drawing resumes and the debt resets to 0.
	 */
	public void throttle(int frameTime) {
		// waits out the rest of the frame time, or skips drawing when running late
		long now;
		long elapsed = (now = System.currentTimeMillis()) - lastTime;
		timeDebt += frameTime - elapsed;
		if(timeDebt > 0) {
			if(active) {
				long waited;
				// Spins rechecking the clock until the accumulated debt is used up, then subtracts
				// the time actually waited.
				for(waited = 0; timeDebt - waited > 0; waited = System.currentTimeMillis() - now) {}
				timeDebt -= waited;
			}
			active = true;
		}
		else {
			active = false;
			if(timeDebt < -(frameTime << 3)) {
				active = true;
				timeDebt = 0;
			}
		}
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Draws black text centred on a white buffer, shows it at once and clears the key states so a
	 * held key does not carry over.
	 */
	private void showMessage(String text) {
		startTiming();
		active = true;
		clearPending = false;
		clearScreen();
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, bufferWidth, bufferHeight);
		graphics.setColor(0, 0, 0);
		graphics.drawString(text, bufferWidth >> 1, bufferHeight >> 1, Graphics.TOP | Graphics.HCENTER);
		flushFrame();
		clearKeys();
	}

	/**
	 * Shows a pending message first, then, while active, requests a repaint of the viewport and
	 * blocks in serviceRepaints until paint has copied the buffer.
	 */
	public void flushFrame() {
		if(messagePending) {
			// Cleared before showMessage, because showMessage calls flushFrame again and would
			// otherwise recurse.
			messagePending = false;
			showMessage(messageText);
			startTiming();
		}
		if(!active) return;
		redrawPending = true;
		repaint(viewportX, viewportY, bufferWidth, bufferHeight);
		serviceRepaints();
	}

	public void clearScreen() {
		if(active) {
			graphics.setClip(0, 0, bufferWidth, bufferHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, bufferWidth, bufferHeight);
		}
	}

	/**
	 * Projects a world point with no rotation. With the default camera, point (100, 1000, 0) has
	 * offsets (100, 0, 1000), divisor (1000 * 48 >> 2) + 9500 = 21500, so x = 100 * 1000 / 21500 +
	 * 63 = 67. Negative depth is clamped to 0, so points behind the camera project as if at camera
	 * depth.
	 */
	public void computeOffset(int x, int y, int z) {
		offsetX = x - cameraX;
		offsetY = y - cameraY;
		offsetZ = z - cameraZ;
		if(offsetZ < 0) offsetZ = 0;
		screenPos[0] = (short) (offsetX * projScaleX / ((offsetZ * perspectiveFactor >> 2) + perspectiveOffset) + centerX);
		screenPos[1] = (short) (-(offsetY * projScaleY / ((offsetZ * perspectiveFactor >> 2) + perspectiveOffset)) + centerY);
	}

	/**
	 * Rotates the local point about the vertical axis by rotation, moves it relative to the
	 * camera, rotates it by angle, shears its height by shear/10000 of x and projects it. Angles
	 * must be 0..360 because they index the tables. Example: rotation 90 has sine 0 and cosine
	 * 128, so rotatedX = localZ and rotatedZ = -localX. The returned array is shared and
	 * overwritten by the next call.
	 */
	public short[] projectPoint(int posX, int posY, int posZ, int localX, int localY, int localZ, short angle, short shear, short rotation) {
		// rotate the local point around the object, then around the camera
		rotatedX = localX * getSin(rotation) + localZ * getCos(rotation) >> fixedShift;
		rotatedY = localY;
		rotatedZ = -localX * getCos(rotation) + localZ * getSin(rotation) >> fixedShift;
		relX = rotatedX - cameraX + posX;
		relY = rotatedY - cameraY + posY;
		relZ = rotatedZ - cameraZ + posZ;
		offsetX = relX * getSin(angle) + relZ * getCos(angle) >> fixedShift;
		// Example: shear 5000 raises offsetY by half of offsetX.
		offsetY = relY + shear * offsetX / 10000L;
		offsetZ = -relX * getCos(angle) + relZ * getSin(angle) >> fixedShift;
		if(offsetZ < 0) offsetZ = 0;
		screenPos[0] = (short) (offsetX * projScaleX / ((offsetZ * perspectiveFactor >> 2) + perspectiveOffset) + centerX);
		screenPos[1] = (short) (-(offsetY * projScaleY / ((offsetZ * perspectiveFactor >> 2) + perspectiveOffset)) + centerY);
		return screenPos;
	}

	public void setClip(int x, int y, int width, int height) {
		if(!active) return;
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Rejects a line when both ends lie beyond the same edge, then slides each outside end along
	 * the line to the buffer edges, first in x and then in y, using the original slope. Example:
	 * (-10, 0)-(10, 20) has dx = dy = 20, so the first end moves to (0, 10).
	 */
	public void drawClippedLine(int x1, int y1, int x2, int y2) {
		if(!active) return;
		int maxX = bufferWidth - 1;
		int maxY = bufferHeight - 1;
		// skip lines lying completely outside the buffer
		if((x1 < 0) & (x2 < 0)) return;
		if((x1 > maxX) & (x2 > maxX)) return;
		if((y1 < 0) & (y2 < 0)) return;
		if((y1 > maxY) & (y2 > maxY)) return;
		int dx = x2 - x1;
		int dy = y2 - y1;
		if(dx != 0) {
			if(x1 < 0) {
				y1 += -dy * x1 / dx;
				x1 = 0;
			}
			if(x1 > maxX) {
				y1 += -dy * (x1 - maxX) / dx;
				x1 = maxX;
			}
			if(x2 < 0) {
				y2 += -dy * x2 / dx;
				x2 = 0;
			}
			if(x2 > maxX) {
				y2 += -dy * (x2 - maxX) / dx;
				x2 = maxX;
			}
		}
		if(dy != 0) {
			if(y1 < 0) {
				x1 += -dx * y1 / dy;
				y1 = 0;
			}
			if(y1 > maxY) {
				x1 += -dx * (y1 - maxY) / dy;
				y1 = maxY;
			}
			if(y2 < 0) {
				x2 += -dx * y2 / dy;
				y2 = 0;
			}
			if(y2 > maxY) {
				x2 += -dx * (y2 - maxY) / dy;
				y2 = maxY;
			}
		}
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Like drawRect below, skipped while frames are being dropped.
	 */
	public void fillRect(int x, int y, int width, int height) {
		if(!active) return;
		graphics.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		if(!active) return;
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Scales the absolute value of nextInt into 0..limit. Example with limit 10: 1073741823 * 10 /
	 * 2147483647 gives 4. limit itself is reached only at the extreme values of nextInt.
	 */
	public int randomRange(long limit){
		long rawNr = 0;
		final long MAX_INT = 2147483647;
		rawNr = random.nextInt();
		if (rawNr < 0) rawNr = -rawNr; // get abs value
		int nr=(int)((rawNr * limit)/MAX_INT);
		return nr;
	} // ...............................endof method: randomRange()................

	/**
	 * True when any of a fixed set of codes, the device fire key or KEY_NUM5 is down; the four
	 * direction tests below follow the same pattern.
	 */
	public boolean isSelectPressed() {
		return isKeyDown(-6) | isKeyDown(-5) | isKeyDown(13) | isKeyDown(32) | isKeyDown(-32) | isKeyDown(keyFire) | isKeyDown(KEY_NUM5);
	}

	public boolean isUpPressed() {
		return isKeyDown(-1) | isKeyDown(-10) | isKeyDown(-59) | isKeyDown(1) | isKeyDown(10) | isKeyDown(59) | isKeyDown(keyUp);
	}

	public boolean isDownPressed() {
		return isKeyDown(-2) | isKeyDown(-11) | isKeyDown(-60) | isKeyDown(2) | isKeyDown(11) | isKeyDown(60) | isKeyDown(keyDown);
	}

	public boolean isLeftPressed() {
		return isKeyDown(-3) | isKeyDown(-12) | isKeyDown(-61) | isKeyDown(3) | isKeyDown(12) | isKeyDown(61) | isKeyDown(keyLeft);
	}

	public boolean isRightPressed() {
		return isKeyDown(-4) | isKeyDown(-13) | isKeyDown(-62) | isKeyDown(4) | isKeyDown(13) | isKeyDown(62) | isKeyDown(keyRight);
	}

	/**
	 * Creates the PR store if it is missing, then opens PAC and, only when it has no records,
	 * writes a newly generated code. Any failure returns silently; a failed count gives -1, so
	 * nothing is written then.
	 */
	public void ensureAppCode(String appCode) { // creates PR and stores a new application code in PAC if it is empty
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("PR",true);
		}
		catch (Exception e) {return;}
		try{recordStore.closeRecordStore();} catch (Exception e){}

		try {
			recordStore = RecordStore.openRecordStore("PAC",true);
		}
		catch (Exception e) {return;}

		int numRecords = countRecords(recordStore);
		if(numRecords == 0) { // no record found -> normal!
			appCode = generateAppCode(appCode);
			try{
				writeRecord(appCode,recordStore);
			} catch (Exception ioe) {return;}
		}
		try {recordStore.closeRecordStore();} catch (Exception e) {return;}
	} // ...........................
	/**
	 * Returns -1 when the count cannot be read.
	 */
	private static int countRecords(RecordStore recordStore) {
		int records = -1; // if there is an exception we will report -1 records
		try {records = recordStore.getNumRecords();} catch (Exception e){}
		return records;
	} // ...........................
	/**
	 * Stores the string's bytes in the platform default encoding as a new record.
	 */
	private static void writeRecord(String toWrite,RecordStore recordStore) throws Exception {
		int len = toWrite.length();
		byte[] data = null;
		data = toWrite.getBytes();
		recordStore.addRecord(data,0,data.length);
	} // ...........................
	/**
	 * getNextRecordID minus one is the highest ID assigned so far; getRecord throws if that record
	 * was removed. Each byte becomes one char, sign-extended.
	 */
	private static String readLastRecord(RecordStore recordStore) throws Exception {
		String result = "";
		byte[] record = null;
		record = recordStore.getRecord(recordStore.getNextRecordID() -1);
		for (int i = 0; i < record.length; i++) {
			result	+= (char)record[i]; // this is okay for Ascii-style records
		}
		return result;
	} //....getNextRecordID() is the next, which is why we get last!!!
	/**
	 * Same scaling as randomRange, returned as a long.
	 */
	private long randomLong(long limit){
		long rawNr = 0;
		final long MAX_INT = 2147483647;
		rawNr = random.nextInt();
		if(rawNr < 0) rawNr = -rawNr; // get abs value
		long nr=((rawNr * limit)/MAX_INT);
		return nr;
	} // ...........................
	/**
	 * Maps 0..9 to '0'..'9' and values above 9 to '?'.
	 */
	private static char digitChar(byte number) {
		// convert from byte to char.
		if(number > 9) return '?';	// illegal argument
		return(char)(number+48);
	} // ...........................

	/**
	 * Returns -1 for anything other than '0'..'9'.
	 */
	private static byte charToDigit(char chr) {
		// convert from char to byte.
		byte byteValue = (byte)chr;					// convert char to byte
		if(byteValue < 48 | byteValue > 57) return -1;
		return (byte)(byteValue - 48);
	} // ...........................
	/**
	 * Returns appID followed by three random digits and a check digit, i.e. (sum of the random
	 * digits plus charToDigit of each appID character) % 10. Example: "123" with random digits 4,
	 * 5, 6 gives 15 + 6 = 21, so "1234561". A wrong-length appID is only reported on the console.
	 * A three-character appID gives the seven characters computeRegCode requires.
	 */
	private String generateAppCode(String appID) {
		int checksum = 0;
		String resultStr  = null;
		byte byteValue;
		if(appID.length() != 3) System.out.println("GenerateAppCode Error: invalid application id!!!");
		resultStr = appID;
		int appID_len = 3;
		for(int i = 0; i < appID_len; i++) {
			byteValue = (byte)randomLong(10); // downscale to 0..9 range
			checksum +=byteValue;							// keep a checksum
			resultStr += digitChar(byteValue);			// append to result
		} // ...........................................................
		int len = appID.length();
		char[] buffer = appID.toCharArray();
		for(int i = 0; i < buffer.length ; i++) {
			checksum +=charToDigit(buffer[i]);
		}
		byteValue = (byte)(checksum % 10);
		resultStr += digitChar(byteValue);
		return resultStr;
	} // ...........................................................
	/**
	 * Opens PAC without creating it, so a missing store throws; callers catch this and return.
	 */
	private String readAppCode() throws Exception {
		String result = "";
		RecordStore recordStore = null;
		recordStore = RecordStore.openRecordStore("PAC",false);
		recordStore.getNextRecordID();
		result = readLastRecord(recordStore);
		recordStore.closeRecordStore();
		return result;
	} // . ......................................
	/**
	 * Returns "NULL" unless boxCode has at least 12 characters and appCode at least 7. Builds 16
	 * digits in four groups of three box digits followed by one app code digit from positions
	 * 3..6. It adds the matching digit of staticKey to each, modulo 10, then sums each adjacent
	 * pair modulo 10 to produce 8 digits.
	 */
	private String computeRegCode(String boxCode,String appCode) {
		int boxCodeLength = boxCode.length() ;
		int appCodeLength = appCode.length() ;
		byte[] tempCode = new byte[16]; // temporary code
		String staticKey = "2754318209768193";
		if(boxCodeLength < 12 | appCodeLength < 7) return "NULL";
		byte[] boxBuffer = boxCode.toUpperCase().getBytes(); // get buffer reference
		byte[] appBuffer = appCode.getBytes(); // get buffer reference
		byte[] keyBuffer = staticKey.getBytes(); // get buffer reference
		// mix three box code digits with one app code digit per group
		for(int i = 0 ; i < 4 ; i++) {
			tempCode[i * 4] 	= charToDigit((char)boxBuffer[i * 3]);
			tempCode[i * 4 + 1]= charToDigit((char)boxBuffer[i * 3 + 1]);
			tempCode[i * 4 + 2]= charToDigit((char)boxBuffer[i * 3 + 2]);
			tempCode[i * 4 + 3]= charToDigit((char)appBuffer[i + 3]);
		}
		// add the static key digit by digit
		for(int i = 0; i < 16 ; i++) {
			tempCode[i] = (byte)((charToDigit((char)keyBuffer[i]) + tempCode[i]) % 10);
		}
		String resultStr = "";
		for(int i = 0 ; i < 8 ; i++) {
			int mod = (tempCode[i * 2] + tempCode[i * 2 + 1]) % 10;
			byte b = (byte)mod;
			resultStr += digitChar(b);
		}
		return resultStr;
	} // ...........................................................................

	/**
	 * Registered means the PR store opens and its count is not 0; the -1 failure count also counts
	 * as registered.
	 */
	public boolean isRegistered(){
		boolean isReg = false;
		RecordStore recordStore=null;
		try{recordStore = RecordStore.openRecordStore("PR",false);}
		catch(Exception e){return false;}
		int numRecords=countRecords(recordStore);
		if(numRecords==0) isReg=false; else isReg=true;
		try{recordStore.closeRecordStore();}
		catch(Exception e){}
		recordStore = null;
		return isReg;
	} // -------------------------------endof method: isRegistered
	/**
	 * Opens PR without creating it, so ensureAppCode must already have created it; writes a fixed
	 * marker record only if PR is empty.
	 */
	private void markRegistered(){
		RecordStore recordStore=null;
		try{recordStore = RecordStore.openRecordStore("PR",false);}
		catch(Exception e){return;}
		int numRecords=countRecords(recordStore);
		if(numRecords==0) {try{writeRecord("Ondine",recordStore);}catch(Exception ioex){return;}}
		else System.out.println("Application has already been registered");
		try{recordStore.closeRecordStore();}
		catch(Exception e){}
		recordStore = null;
	} // --------------------------endof method: markRegistered
	/**
	 * Loops drawing a full screen each pass until a confirm key is seen, and returns the digits
	 * typed. In keypad mode the title blinks on alternate 400 ms periods and stays on once it has
	 * been drawn more than 100 times, '#' deletes the last digit and the input is shown with a
	 * trailing '-'. Otherwise only the two texts are shown, although digits are still collected.
	 */
	private String promptInput(String mainString, String description, boolean isKeyPad) {
		String Input = "";
		// drawText and flushFrame draw nothing while inactive, so drawing is forced on for the
		// prompt.
		active = true;
		int blink=0;
		while(true) {
			// Background image
			graphics.setClip(0, 0, bufferWidth, bufferHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, bufferWidth - 1, bufferHeight - 1);

			graphics.setColor(255, 204, 51);
			graphics.fillRoundRect(0, 0, bufferWidth - 1, bufferHeight - 1, 10, 10);

			if(isKeyPad) {// Main title graphics
				graphics.setColor(200, 200, 200);
				graphics.fillRoundRect(0, 0, bufferWidth - 1, 20, 10, 10);
				graphics.setColor(255, 255, 255);
				graphics.drawLine(0, 20, bufferWidth, 20);
				graphics.drawLine(0, 21, bufferWidth, 21);
				if((System.currentTimeMillis() / 400) % 2 > 0 | blink > 100) {
					blink++;
					graphics.setColor(255, 255, 255);
					drawText(1, (bufferWidth >> 1), 6, mainString, 0);
				}
				graphics.drawLine(0, 20, bufferWidth, 20);
				graphics.drawLine(0, 22, bufferWidth, 22);

				// Description
				graphics.setColor(255, 255, 255);

				drawText(1, (bufferWidth >> 1), (bufferHeight >> 1) - (bufferHeight >> 2) + 7, "#  TO DELETE", 0);
				drawText(1, (bufferWidth >> 1), (bufferHeight >> 1) + 4, "*  TO CONFIRM", 0);
				drawText(1, (bufferWidth >> 1), (bufferHeight >> 1) + (bufferHeight >> 2), Input + "-", 0);

			} else {
				// display text
				graphics.setColor(255, 255, 255);
				drawText(1, (bufferWidth >> 1), (bufferHeight >> 1) - (bufferHeight >> 2), mainString, 0);
				drawText(1, (bufferWidth >> 1), (bufferHeight >> 1) + (bufferHeight >> 2), description, 0);
			}

			// Border
			graphics.setColor(255, 255, 255);
			graphics.drawRoundRect(0, 0, bufferWidth - 1, bufferHeight - 1, 10, 10);

			flushFrame();

			// +-------------------------------------------------------------------+
			// | Keypad operation
			// +-------------------------------------------------------------------+
			if(isKeyDown(Canvas.KEY_NUM0))  { releaseKey(Canvas.KEY_NUM0); Input += "0"; }
			if(isKeyDown(Canvas.KEY_NUM1))  { releaseKey(Canvas.KEY_NUM1); Input += "1"; }
			if(isKeyDown(Canvas.KEY_NUM2))  { releaseKey(Canvas.KEY_NUM2); Input += "2"; }
			if(isKeyDown(Canvas.KEY_NUM3))  { releaseKey(Canvas.KEY_NUM3); Input += "3"; }
			if(isKeyDown(Canvas.KEY_NUM4))  { releaseKey(Canvas.KEY_NUM4); Input += "4"; }
			if(isKeyDown(Canvas.KEY_NUM5))  { releaseKey(Canvas.KEY_NUM5); Input += "5"; }
			if(isKeyDown(Canvas.KEY_NUM6))  { releaseKey(Canvas.KEY_NUM6); Input += "6"; }
			if(isKeyDown(Canvas.KEY_NUM7))  { releaseKey(Canvas.KEY_NUM7); Input += "7"; }
			if(isKeyDown(Canvas.KEY_NUM8))  { releaseKey(Canvas.KEY_NUM8); Input += "8"; }
			if(isKeyDown(Canvas.KEY_NUM9))  { releaseKey(Canvas.KEY_NUM9); Input += "9"; }

			// consumeConfirm reports KEY_STAR without releasing it, so it is released here.
			if(consumeConfirm() || isKeyDown(Canvas.KEY_STAR)) {
				releaseKey(Canvas.KEY_STAR);
				return Input;
			}

			if(isKeyDown(Canvas.KEY_POUND)) {
				releaseKey(Canvas.KEY_POUND);
				if(Input.length() > 0) Input = Input.substring(0, Input.length() - 1);
			}
		}
	}
	/**
	 * Checks a fixed set of codes in order and releases the first one found down, so each press
	 * confirms once; KEY_STAR is reported but left pressed.
	 */
	private boolean consumeConfirm(){
		// Confirm pressed?
		if(isKeyDown(-5)) {
			releaseKey(-5); // release pressed key...
			return true;
		} else if(isKeyDown(5)) {
			releaseKey(5); // release pressed key...
			return true;
		} else if(isKeyDown(32)) {
			releaseKey(32); // release pressed key...
			return true;
		} else if(isKeyDown(13)) {
			releaseKey(13); // release pressed key...
			return true;
		} else if(isKeyDown(Canvas.KEY_STAR)) {
			return true;
		}
		return false;
	}
	private String promptCode(String mainString) {
		return promptInput(mainString,"", true);
	} // -------------------------------------------------------------------
	private void showDialog(String description1, String description2) {
		promptInput(description1, description2, false);
	} // -------------------------------------------------------------------
	/**
	 * Shows nothing if the PAC store cannot be read.
	 */
	public void showAppCode(){
		String s=null;
		try {s = readAppCode();} catch(Exception e) {return;}
		showDialog("APP.CODE: " + s,"Press *");
	} // -------------------------------------------------------------------
	/**
	 * Shows the application code, asks for the box code and then the registration code, and marks
	 * the application registered only if the computed code matches. A box code shorter than 12
	 * digits yields "NULL", which digit-only input can never match.
	 */
	public void registerApp() {
		String appCode		= null; // read application code from PAC
		String boxCode		= null; // entered box code
		String userCode		= null; // entered registration code
		String calculatedCode= null; // expected registration code
		try {appCode = readAppCode();} catch(Exception e) {return;}
		showDialog("APP.CODE " + appCode,"PRESS *");
		boxCode    = promptCode("ENTER BOX.CODE");
		userCode   = promptCode("ENTER REG.CODE");
		calculatedCode = computeRegCode(boxCode,appCode);
		if(calculatedCode.equals(userCode.toUpperCase())) {
			markRegistered();
			showDialog("APPLICATION", "REGISTERED");
		} // succesfull registeration!
		else showDialog("INVALID","REGISTRATION");

	}
	// =====================================================================================
	public boolean openStore(String recordName){
		// Creates the store if it is missing and keeps it in the recordStore field for the methods
		// below.
		try{recordStore=RecordStore.openRecordStore(recordName,true);return true;}
		catch(Exception ex){return false;}
	}

	/**
	 * Exceptions are swallowed, and the new record's ID is not returned.
	 */
	public void addRecord(String data){
		byte[] buffer=null;
		buffer=data.getBytes();
		try{recordStore.addRecord(buffer,0,buffer.length);return;}
		catch(Exception e){return;}
	}
	/**
	 * index is a record ID as used by RecordStore, which starts at 1.
	 */
	public void setRecord(String data,int index){
		byte[] buffer=null;
		buffer=data.getBytes();
		try{recordStore.setRecord(index,buffer,0,buffer.length);return;}
		catch(Exception e){return;}
	}
	// Retrieving the value of a stored record
	public String getRecord(int index){
		// Returns "" when the record cannot be read; each byte becomes one char, sign-extended.
		String result="";
		byte[] buffer=null;
		try{
			buffer=recordStore.getRecord(index);
			for (int i=0;i<buffer.length;i++)
				result+=(char)(buffer[i]);
		}
		catch(Exception e){}
		return result;
	}

	public void closeStore(){
		try{recordStore.closeRecordStore();return;}
		catch(Exception e){return;}
	}
	// --------------------------------------------------------------------------
	// MIDI PLAYER!!!
	// --------------------------------------------------------------------------
	public void loadSound(int player, String filename, String format){
		// Releases whatever the slot held, opens the lower-cased resource, creates a player for
		// the given content type and prefetches it. If creation fails, the slot's player stays
		// null, so playSound returns false for it.
		if(playerStreams[player] != null) releasePlayer(player);
		try {
			playerStreams[player] = getClass().getResourceAsStream(filename.toLowerCase());// open file from resource
			players[player] = Manager.createPlayer(playerStreams[player], format);
			players[player].prefetch(); // pre-load the sound (prepare)
		} catch (Exception e) {
			return; // player not created
		}
	}	//...................................

	/**
	 * Playing means the player is in the STARTED state.
	 */
	private boolean isPlayerPlaying(int player) {
		if(players[player] == null) return false;
		return (players[player].getState() == Player.STARTED);

	} //.......................
	/**
	 * Closes the player and then its stream, leaving both slots null.
	 */
	private void releasePlayer(int player) {
		if(players[player] != null) {
			players[player].close();
			players[player] = null;        // release player
		}
		if(playerStreams[player] != null) {
			try {
				playerStreams[player].close();        // kill input stream
				playerStreams[player] = null;
			} catch (IOException ioex) {}
		}
	}

	/**
	 * Stops the player but keeps it loaded for a later start; exceptions are ignored.
	 */
	public void stopPlayer(int player) {                // stops playing tone
		if(players[player] != null) {
			if(currentPlayer == player) currentPlayer = 0;    //cut immediate
			try {
				players[player].stop();
			} catch (Exception me) {
			}
		}
	}
	/**
	 * Returns false for an empty slot or while sound is disabled, in which case the current and
	 * requested players are stopped. A playing sound in another slot blocks the request only if
	 * its priority is strictly higher; otherwise it is stopped. Example: slot 2 at priority 5
	 * playing blocks slot 3 at priority 3, while equal priorities let the new sound interrupt.
	 */
	public boolean playSound(int player, int loopCount) {
		if(players[player] == null) return false; // not prefetched sound
		if(!soundEnabled) {
			if(currentPlayer != 0) { if(players[currentPlayer] != null) if(isPlayerPlaying(currentPlayer)) stopPlayer(currentPlayer); }
			stopPlayer(player);
			currentPlayer = 0;
			return false;
		}// sound turned off
		// check if another player is playing
		if(currentPlayer > 0 && currentPlayer != player) {
			if(players[currentPlayer] != null)
				if(isPlayerPlaying(currentPlayer)) {
					if(playerPriorities[currentPlayer] > playerPriorities[player]) {
						return false;
					}
					stopPlayer(currentPlayer);
					currentPlayer = 0;
				}
		}

		try {
			// The same slot is stopped before setLoopCount, which MMAPI does not allow while a
			// player is started.
			if(player == currentPlayer && players[player] != null /*recent already playing*/ )
				if(isPlayerPlaying(player)) {
					stopPlayer(player);
				}
			players[player].setLoopCount(loopCount);

			players[player].start();
			currentPlayer = player;
			return true;
		} catch (Exception me) {
			// On any failure, no sound is recorded as current and the requested player is stopped.
			currentPlayer = 0;
			stopPlayer(player);
		}
		return false;
	}
}
