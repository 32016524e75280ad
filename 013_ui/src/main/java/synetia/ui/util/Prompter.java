package synetia.ui.util;

import com.ibm.as400.ui.util.CommandPrompter;

import java.awt.FlowLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.UIManager;

import synetia.common.model.IConnection;

/**
 * This class handles the calling of the CommandPrompter JUI bean.
 * 
 *
 */
public class Prompter {
	
	/**
	 * Handles the call of the CommandPrompter.
	 * 
	 * @param conn connection whose system is used for prompting
	 * @param command command to prompt
	 * @return the prompted command string, or null if the dialog was not completed
	 */
	public static String prompt(IConnection conn, String command) {		
    	try
    	{
    		// Look-and-feel failures are ignored so prompting still works with the default Swing
    		// look.
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    	}
    	catch (Exception e) {}
	
    	JFrame frame = new JFrame();
    	frame.getContentPane().setLayout(new FlowLayout()); 	
    		
    	try {
    		CommandPrompter cp = new CommandPrompter(frame, conn.getSystem(), command);
    		// Keeps the prompter in front of the Eclipse window, which does not own this Swing
    		// frame.
    		cp.getParent().setAlwaysOnTop(true);

    		// Any result other than 0 from showDialog is treated as a cancelled prompt and gives
    		// null.
    		if (cp.showDialog() != 0) {
    			return null;
    		}	
    		
    		String cmdString = cp.getCommandString();		
			return lowerCaseVariables(cmdString);
		} finally {
    		// The frame is disposed on every path, including errors from the prompter.
    		frame.dispose();
		}
	}
	
	/**
	 * Lowercase the ${...} variables in the command string.
	 * 
	 * @param cmdString
	 * @return command string with the ${...} variables lowercase
	 */
	private static String lowerCaseVariables(String cmdString) {
		StringBuilder result = new StringBuilder(cmdString);
		// The non-greedy match stops at the first closing brace, so "${A}X${B}" gives two matches;
		// lowercasing keeps lengths the same, so offsets of later matches stay valid during
		// replace.
		Matcher matcher = Pattern.compile("\\$\\{.*?\\}").matcher(result);
		matcher.results().forEach(match -> result.replace(match.start(), match.end(), match.group().toLowerCase()));
		return result.toString();
	}
}
