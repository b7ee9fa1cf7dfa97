import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;

import javax.swing.JOptionPane;

//--------------------------------------------------------------------------------------------------
/**
 * Executes the HeliosPaint Main Application.
 * Checks the Java version and, if the Java VM has too little memory, tries to restart
 * HeliosPaint in a new Java VM with a series of decreasing maximum heap sizes.
 * Attempts to evaluate:
 *    - Operating system Mac OS
 *    - Java version from system property java.specification.version
 *    - Java runtime environment (jre) directory in HeliosPaint program directory
 * Exits with status -1 if the Java version is too old and there is no jre directory.
 * Exits with status zero if HeliosPaint was restarted successfully in a new Java VM,
 * otherwise executes HeliosPaint.main() in this Java VM.
 *  
 * Under Mac OS the new Java VM is started with Quartz graphics turned off.
 */

// --------------------------------------------------------------------------------------------------
public final class HpLauncher {
	
	private HpLauncher() {
		//Ensures this program cannot be constructed
	}
	
	public static void main(String[] args) {

		// Heap sizes in MB, tried from largest to smallest when a restart is needed.
		final int PERFECT_VAL=1280;
		final int LOWEST_SIZE_TO_TRY=128;
		int[] sampleMemSizes=new int[] {PERFECT_VAL, 1024, 880, 688, 384, LOWEST_SIZE_TO_TRY};
		boolean okaySoFar=true;
		int whichMemPos=0;
		int currMemSize=sampleMemSizes[whichMemPos];
		int smallestMemSiz=sampleMemSizes[sampleMemSizes.length-1];
		Throwable caughtThrowable=null;
		
		String osNm=System.getProperty("os.name");
		boolean mac=(osNm!=null) &&
					osNm.toLowerCase().startsWith("mac os");
		String jreSpecVersion=System.getProperty("java.specification.version");
		// Only the digits are kept, so "1.5" gives 15 and "1.4" gives 14; "11" gives 110.
		int jreIntegerVersion=getJavaSpecVersionAsInteger(jreSpecVersion);
		
		String programDirNm=null;
		// Any failure to find the directory leaves programDirNm null, which counts as having no
		// jre directory.
		try {
			programDirNm = getHeliosProgramDirectory();
		} catch (Throwable thr) {
			// Do nothing
		}
		boolean appExists=false;
		if (programDirNm != null) {
			try {
				// programDirNm ends with a separator, so this looks for a "jre" directory beside
				// the program.
				appExists = new File(programDirNm + "jre").isDirectory();
			} catch (Throwable thr) {
				appExists=false;
			}
		}
		//If no jre, require Java version 1.5 or greater
		if (!appExists && (jreIntegerVersion < 15)) {
			String downloadLctn="http://java.com";
			String nlCh = System.getProperty("line.separator");
			String message =

			"HeliosPaint is designed to run on Java version 1.5" + nlCh
					+ "(Java 2 Platform Standard Edition Runtime Environment Version 5.0) or greater. "
					+ nlCh + nlCh + "Java version " + jreSpecVersion
					+ " is installed on this machine and is too old. " + nlCh
					+ "To upgrade your Java please visit website "
					+ downloadLctn + nlCh
					+ nlCh

					+ "For additional help with HeliosPaint please visit website"
					+ " http://www.paintprogram.example";

			System.err.println();
			System.err.println("Error:");
			System.err.println(message);
			System.err.println();

			// The dialog is modal, so the exit below happens only after the user closes it.
			JOptionPane.showMessageDialog(null, message,
					"Installed Java version too old",
					JOptionPane.INFORMATION_MESSAGE);
			System.exit(-1);
		}
		
		String[] possibleJavaCommands;
		// Restarts only when this VM's max heap is below currMemSize minus 10 MB, e.g. below 1270
		// MB for the first size of 1280.
		if (Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0 < currMemSize-10) {
			{
				if (appExists) {
					// The bundled jre paths come first, resolved against the working directory,
					// with the system "java" after them.
					possibleJavaCommands=new String[] { "jre/bin/java", "./jre/bin/java", "java", "./java" };
				}
				else {
					possibleJavaCommands=new String[] { "java", "./java" };
				}
				String jarFileName=getHeliosProgramJarFileName();
				// Brute force attempt to restart Java on memory's behalf
				int currentJavaCommandNum=0;
				String currentJavaCommand=possibleJavaCommands[currentJavaCommandNum];
				String cmdResult;
				BufferedReader inputStrm=null;
				boolean stillTrying=true;
				while (stillTrying && (currentJavaCommandNum < possibleJavaCommands.length)) {
					try {
						
						// Example: "java -Xmx1280M -cp HeliosPaint.jar HeliosPaint a b", each a separate
						// argument, so a path with spaces stays whole.
						ArrayList cmdList = new ArrayList();
						cmdList.add(currentJavaCommand);
						cmdList.add("-Xmx" + currMemSize + "M");
						if (mac) {
							cmdList.add("-Dapple.awt.graphics.UseQuartz=false");
						}
						cmdList.add("-cp");
						cmdList.add(jarFileName);
						cmdList.add("HeliosPaint");
						if (args != null) {
							for (int i = 0; i < args.length; i++) {
								cmdList.add(args[i]);
							}
						}
						Process proc = Runtime.getRuntime().exec( (String[]) cmdList.toArray(new String[0]) );
						boolean problemHasOccurred=false;
						inputStrm = new BufferedReader		
								    (new InputStreamReader	
							        (proc.getInputStream()) );

						// readLine returns null only when the child's output ends, so this loop
						// waits for the whole child session.
						while ((cmdResult = inputStrm.readLine()) != null) {
							// Messages telling that the requested heap could not be allocated
							boolean invalidHeapSize;
							invalidHeapSize=(cmdResult.indexOf("Invalid maximum heap size") >= 0);
							boolean notEnoughSpace;
							notEnoughSpace=(cmdResult.indexOf("Could not reserve enough space") >= 0);
							if (invalidHeapSize || notEnoughSpace) {
								System.out.println
									("Failed to start HeliosPaint with "
									+currMemSize +"MB memory");

								// Try next smallest memory "currMemSize"
								problemHasOccurred=true;
								// Retries the same java command with the next smaller heap; the
								// break leaves the read loop and problemHasOccurred keeps the
								// outer loop going.
								whichMemPos++;
								currMemSize = sampleMemSizes[whichMemPos];
								System.out.println
									("Trying to start with "
									+currMemSize +"MB memory");
								inputStrm.close();
								inputStrm=null;
								proc.destroy();
								if (currMemSize<smallestMemSiz) {
									stillTrying=false;
								}
							break;
							}
						}
						if (inputStrm!=null) {inputStrm.close();}
						// The child ran without a heap message, so this VM exits with status zero
						// instead of opening its own frame.
						if (problemHasOccurred==false) {
							okaySoFar=false;
							break;
						}
					} catch (IOException ioe) {
						// exec failed, typically because the command could not be run; moves to
						// the next command, and the error is printed only if the program then runs
						// in this VM.
						caughtThrowable=ioe;
						stillTrying=true;
						currentJavaCommandNum++;
						if (currentJavaCommandNum < possibleJavaCommands.length) {
							currentJavaCommand = possibleJavaCommands[currentJavaCommandNum];
						}
					}
					finally {
						if (inputStrm!=null) {
							try {
								inputStrm.close();
							}
							catch (Exception Ex) {
							}
						}
					}
				}
			}
		}	

		// Still true when no restart was needed or every command failed, so HeliosPaint runs in
		// this VM.
		if (okaySoFar) {
			if (caughtThrowable!=null) {
				System.err.println(caughtThrowable.toString());
				caughtThrowable.printStackTrace();
			}
			HeliosPaint.main(args);
		}
		else {
			System.exit(0);
		}
	}
	
	/**
	 * Return the Java specification version (such as "1.5") 
	 * as an integer. It is presumed that only digit characters in argument
	 * should be included in return value.
	 */
	private static int getJavaSpecVersionAsInteger(String jreSpecVersion) {
		String jreVersion="";
		for(int i=0;i<jreSpecVersion.length();i++) {
			char ch;
			ch=jreSpecVersion.charAt(i);
			if (Character.isDigit(ch)) {
				jreVersion+=ch;
			}
		}
		int retVersion=Integer.parseInt(jreVersion);
		if (!jreSpecVersion.startsWith("1.")) {
			retVersion*=10;
		}
		return retVersion;
	}
	
	/*
	 * Looks up the code source location of this class. 
	 * @return The JAR file's name, or "HeliosPaint.jar" if it is not known.
	 */
	private static String getHeliosProgramJarFileName() {
		Class cll;
		String heliospaint_jar = null;
		try {
			// cachedClass is shared with getHeliosProgramDirectory, so the class is looked up only
			// once.
			if (cachedClass==null) {
				cachedClass=cll=classForName("HpLauncher");
			}
			else {
				cll=cachedClass;
			}
			ProtectionDomain prd = cll.getProtectionDomain();
			CodeSource css = prd.getCodeSource();
			URL url = css.getLocation();
			String hp_jar = url.getFile();
			File fle=new File(hp_jar);
			heliospaint_jar=fle.getName();
		} catch (Exception Ex) { // Include runtime exception
			heliospaint_jar = null;
		}
		if (heliospaint_jar!=null) {
			if (!heliospaint_jar.toLowerCase().endsWith(".jar")) {
				heliospaint_jar=null;
			}
		}
		if (heliospaint_jar==null) {
			heliospaint_jar="HeliosPaint.jar";
		}
		return heliospaint_jar;
	}
	
	static Class cachedClass;
	
	/*
	 * Looks up the code source location of this class. 
	 * @return The Helios Program installation directory, ending with the file separator.
	 */
	public static String getHeliosProgramDirectory() {
		Class cll;
		String hp_classFile;
		
		if (cachedClass==null) {
			cachedClass=cll=classForName("HpLauncher");
		}
		else {
			cll=cachedClass;
		}
		ProtectionDomain prd = cll.getProtectionDomain();
		CodeSource css = prd.getCodeSource();
		URL url = css.getLocation();
		hp_classFile = url.getFile();
		// Decode URL escapes in the path
		hp_classFile = hp_classFile.replaceAll("%20"," ");
		hp_classFile = hp_classFile.replaceAll("%3C","<");
		hp_classFile = hp_classFile.replaceAll("%3E",">");
		hp_classFile = hp_classFile.replaceAll("%23","#");
		hp_classFile = hp_classFile.replaceAll("%25","%");
		hp_classFile = hp_classFile.replaceAll("%7B","{");
		hp_classFile = hp_classFile.replaceAll("%7D","}");
		hp_classFile = hp_classFile.replaceAll("%7C","|");
		hp_classFile = hp_classFile.replaceAll("%5C","\\");
		hp_classFile = hp_classFile.replaceAll("%5E","^");
		hp_classFile = hp_classFile.replaceAll("%7E","~");
		hp_classFile = hp_classFile.replaceAll("%5B","[");
		hp_classFile = hp_classFile.replaceAll("%5D","]");
		hp_classFile = hp_classFile.replaceAll("%60","`");
		hp_classFile = hp_classFile.replaceAll("%3B",";");
		hp_classFile = hp_classFile.replaceAll("%2F","/");
		hp_classFile = hp_classFile.replaceAll("%3F","?");
		hp_classFile = hp_classFile.replaceAll("%3A",":");
		hp_classFile = hp_classFile.replaceAll("%40","@");
		hp_classFile = hp_classFile.replaceAll("%3D","=");
		hp_classFile = hp_classFile.replaceAll("%26","&");
		hp_classFile = hp_classFile.replaceAll("%24","$");
		File fle=new File(hp_classFile);
		String parentPath=fle.getParent();
		// The result always ends with the separator so callers can append a name directly.
		parentPath+=System.getProperty("file.separator");
		return parentPath;
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so callers need no catch.
	 */
	static Class classForName(final String className) {
		try {
			         return Class.forName(className);
		} catch (final ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
