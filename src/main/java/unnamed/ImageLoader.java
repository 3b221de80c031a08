/*
 * Loads an image either straight from a resource path or from a packed archive. On the first call,
 * the app property named by modeKey sets loadMode. Files whose base name starts with an EXEMPTS
 * entry are always loaded plain. Each packed mode falls back to a plain load when loadPacked
 * returns null.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 加载图片
 */
public final class ImageLoader extends Hashtable {
	static private final String modeKey = new String(new byte[] { 80,75,71,77,79,68,69 });
	static private final String folderName = new String(new byte[] {105,109,103 });
	static private final String fileExtension = new String(new byte[] {46,112,107,103 });
    /**
     * 0 means the property has not been read yet; 1 is a plain load, and 2 to 4 choose how
     * loadPacked names the archive.
     */
    static private byte loadMode = 0;
    
    static public Image load(String name) {
        if (loadMode == 0) {
        	String mode = GameMIDlet.instance.getAppProperty(modeKey);
            if(mode==null){
            	loadMode = 1;
            }else{
	            // Any other first letter leaves loadMode at 0. The property is then read again on
	            // the next call, and no case of the switch below matches, so the result is null.
	            switch(mode.charAt(0)){
		            case 'A': 	loadMode = 3;	break;
		            case 'F':	loadMode = 2;	break;
		            case 'H':	loadMode = 4;	break;
	            }
            }
        }
        
        Image image = null;
        String fileName = name;
		// 47 is '/', so only the name after the last slash is matched against EXEMPTS.
		int slash = name.lastIndexOf(47);
		if (slash >= 0) {
			fileName = fileName.substring(slash + 1);
		}
		boolean useOriginal = false;
		for (int i = 0 ; i < EXEMPTS.length ; i++ ) {
			if ( fileName.startsWith(EXEMPTS[i] ) ) {
				useOriginal = true;
				break;
			}
		}
		if (useOriginal) {
			image = loadPlain(name);
		}
		else {
	        switch (loadMode) {
	        	case 1:	image = loadPlain(name);	break;
	            case 2:	image = loadPacked(name, (byte) 2);
			            if (image == null) image = loadPlain(name);
			            break;
	            case 3:	image = loadPacked(name, (byte) 3);
			            if (image == null) image = loadPlain(name);
			            break;
	            case 4:	image = loadPacked(name, (byte) 4);
			            if (image == null) image = loadPlain(name);
						break;
	        }
		}
        return image;
    }
    
	static private String[] EXEMPTS = (new String[] {"qqlogo","dontpackagethisfile" });
    
    static private Image loadPlain(String name) {
        try { return Image.createImage(name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static private Image loadPacked(String name, byte mode) {
        String base;
        String path;
        int slash = name.lastIndexOf(47);
        // 46 is '.', searched from the last slash, so "/a/b.png" gives base "b" and path "/a/". A
        // name with no dot after the slash gives -1, and substring throws.
        int dot = name.indexOf(46, slash);
        if (slash >= 0) {
            base = name.substring(slash + 1, dot);
            path = name.substring(0, slash + 1);
        } else {
            base = name.substring(0, dot);
            path = "";
        }
        // Mode 2 uses one archive per image, mode 3 one shared folderName archive per directory,
        // and mode 4 one archive per first letter of the base. Each returns null when the archive
        // is absent.
        switch (mode) {
	        case 2: {
	            String fileName = path + base + fileExtension;
	          	if (!PackFile.exists(fileName)) return null;
	            return new PackFile(fileName).open(
	                    base);
	        }
	        case 3: {
	            String fileName = path + folderName + fileExtension;
	            if (!PackFile.exists(fileName)) return null;
	            return new PackFile(fileName).open(
	                    base);
	        }
	        case 4: {
	            String fileName = path + folderName + base.charAt(0) + fileExtension;
	            if (!PackFile.exists(fileName)) return null;
	            return new PackFile(fileName).open(
	                    base);
	        }
        }
        return null;
    }
}
