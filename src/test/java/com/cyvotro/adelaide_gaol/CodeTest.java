/*
 * Robolectric tests of code entry on two keypads, the code tool panel and the assistant's keypad,
 * and of opening, switching and closing tool panels. press turns a key string into taps on one
 * keypad, and box reads that keypad's display. assertOpens waits for the lookup, then checks that
 * the next activity is the pinboard folder view with the expected item selected. The tests expect
 * four-digit codes, a short-code toast, an unknown-code toast, and each keypad keeping its own
 * digits across a lookup and a restart.
 */
package com.cyvotro.adelaide_gaol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The code tool and the assistant's keypad; the tool panels of the tool bar. */
public class CodeTest extends AppTestSupport {

    static final int[] DIGITS = {R.id.code_key_0, R.id.code_key_1, R.id.code_key_2, R.id.code_key_3, R.id.code_key_4,
            R.id.code_key_5, R.id.code_key_6, R.id.code_key_7, R.id.code_key_8, R.id.code_key_9};

    /** Taps the keys of one keypad: digits, '<' backspace, '>' submit. */
    static void press(View keypad, String keys) {
        for (char key : keys.toCharArray()) {
            // '<' maps to the clear key, '>' to submit and a digit to DIGITS[key - '0'], e.g. '7'
            // gives index 7. Any other character indexes outside the array and throws.
            int id = key == '<' ? R.id.code_key_clear : key == '>' ? R.id.code_key_submit : DIGITS[key - '0'];
            keypad.findViewById(id).performClick();
        }
        // One idle after all taps lets queued work from the clicks run before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String box(View keypad) {
        return ((TextView) keypad.findViewById(R.id.textCodeBox)).getText().toString();
    }

    static View tool(MenuActivity menu) {
        return menu.findViewById(R.id.tools_fragment_container);
    }

    static View assistant(MenuActivity menu) {
        return menu.findViewById(R.id.fragmentNearMeNow);
    }

    static void openCodeTool(MenuActivity menu) {
        menu.hideShowCodeFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The lookup finishes asynchronously, so the wait must come before the started activity is
     * inspected; the tests expect code 1002 to open item 1802 and 1003 item 1902.
     */
    void assertOpens(MenuActivity menu, int item) {
        waitForLoad(menu);
        next(menu, PinboardFolderViewActivity.class);
        assertEquals(item, globals().selectedPinboardItem.getObjectReferenceId());
    }

    @Test
    public void codeToolOpensTheItemOfACode() {
        MenuActivity menu = loginToMenu();
        openCodeTool(menu);
        press(tool(menu), "1002>");
        assertOpens(menu, 1802);
    }

    @Test
    public void assistantKeypadOpensTheItemOfACode() {
        MenuActivity menu = loginToMenu();
        menu.findViewById(R.id.layoutAssistant).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutCode).getVisibility());
        assertEquals(menu.getString(R.string.look_up_code), ((TextView) menu.findViewById(R.id.textAssistantHeading)).getText().toString());
        press(assistant(menu), "1003>");
        assertOpens(menu, 1902);
    }

    @Test
    public void keypadTakesFourDigitsBackspacesAndRejectsShortOrUnknownCodes() {
        MenuActivity menu = loginToMenu();
        openCodeTool(menu);
        // Six digits leave "1002" in the box, since only four are kept, and the backspace then
        // drops the last one to give "100".
        press(tool(menu), "100275<");
        assertEquals("100", box(tool(menu)));
        press(tool(menu), ">");
        assertEquals(menu.getString(R.string.code_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // Four backspaces clear the three digits, the extra one having nothing left to remove, and
        // 9999 then gets the unknown-code toast with nothing started.
        press(tool(menu), "<<<<9999>");
        waitForLoad(menu);
        assertEquals(menu.getString(R.string.no_pinboard_items_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void eachKeypadKeepsToItsOwnBoxAlsoAfterALookUp() {
        loginToMenu();
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        openCodeTool(menu);
        menu.findViewById(R.id.layoutAssistant).performClick();
        press(tool(menu), "10");
        press(assistant(menu), "9");
        assertEquals("10", box(tool(menu)));
        assertEquals("9", box(assistant(menu)));

        press(tool(menu), "02>");
        assertOpens(menu, 1802);
        // back from the item: the menu resumes with the code tool still open
        controller.pause().stop().restart().start().resume();
        // The leading backspace clears the assistant's "9", so the box reads "1003" while the tool
        // box still shows "1002".
        press(assistant(menu), "<1003");
        assertEquals("1003", box(assistant(menu)));
        assertEquals("1002", box(tool(menu)));
    }

    @Test
    public void toolPanelsOpenSwitchAndClose() {
        MenuActivity menu = loginToMenu();
        assertEquals(View.GONE, tool(menu).getVisibility());
        openCodeTool(menu);
        assertEquals(View.VISIBLE, tool(menu).getVisibility());
        assertTrue(tool(menu).findViewById(R.id.textCodeBox) != null);

        menu.hideShowBeaconFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tool(menu).findViewById(R.id.gridBeaconTool) != null);
        assertNull(tool(menu).findViewById(R.id.textCodeBox));

        menu.hideShowBeaconFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tool(menu).getVisibility());
        assertNull(tool(menu).findViewById(R.id.gridBeaconTool));

        openCodeTool(menu);
        menu.closeTool(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tool(menu).getVisibility());
        assertNull(tool(menu).findViewById(R.id.textCodeBox));
    }
}
