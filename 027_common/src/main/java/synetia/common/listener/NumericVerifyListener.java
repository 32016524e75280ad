package synetia.common.listener;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only the digits 0-9 be typed or pasted into a text field; deleting is always allowed.
 */
public class NumericVerifyListener implements VerifyListener {

    @Override
    public void verifyText(VerifyEvent e) {
        String text = e.text;
        // A null or empty text, as on deleting, passes unchanged.
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            // One non-digit rejects the whole insertion: pasting "12a" inserts nothing, and "-" or
            // "+" are refused too.
            if (c < '0' || c > '9') {
                e.doit = false;
                return;
            }
        }
    }
}
