/*
 * Exercises the Swing window Main end to end: each test builds the window on the event thread,
 * reaches its components by field name through reflection, types voltages and fires the button or
 * an Enter key, then checks the four-column result table or the dialog message. The calc helper
 * posts the typing and the trigger with invokeLater while the test thread polls for a showing
 * dialog and disposes it, so a modal message cannot block the run. The closing test deletes
 * last.dat in the working folder, triggers the window's closing listeners, and opens a fresh Main
 * to see the voltages come back.
 */
package info.evrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the calculator's window as a user would; runs under Xvfb, in target/ as working folder. */
class MainTest {

    @AfterEach
    void closeWindows() throws Exception {
        // invokeAndWait makes every window gone before the next test starts; without it a leftover
        // showing Main could satisfy the frame search in mainOpensTheWindow.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void mainOpensTheWindow() throws Exception {
        // main may return before its frame is showing, so the loop below polls up to 500 times at
        // 20 ms, about ten seconds, for a showing Main.
        Main.main(new String[0]);
        Main main = null;
        for (int i = 0; i < 500 && main == null; i++) {
            Thread.sleep(20);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Main && f.isShowing()) {
                    main = (Main) f;
                }
            }
        }
        assertNotNull(main, "no window opened");
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        assertEquals("Расчет делителя для DC/DC v.1.0", main.getTitle());
        // A positive icon height shows the label's image was actually loaded, not just set.
        assertTrue(this.<JLabel>part(main, "jLabel1").getIcon().getIconHeight() > 0);
        assertEquals("Считать", this.<JButton>part(main, "btnCalc").getText());
        assertTrue(this.<JTextField>part(main, "edtFB").isShowing());
        assertTrue(this.<JTextField>part(main, "edtOut").isShowing());
        assertEquals(4, table(main).getColumnCount());
    }

    @Test
    void buttonAndEnterFillTheTableSortedByDifference() throws Exception {
        Main main = open();
        JButton button = part(main, "btnCalc");
        assertNull(calc(main, "0.8", "3.3", button::doClick));
        // 0.8 * (7.5 + 2.4) / 2.4 = 3.3 exactly, so this pair heads the table with 0.00%.
        assertRow(main, 0, "7.5k", "2.4k", "3.3000V ", "0.00%");
        assertEquals(23, table(main).getRowCount());

        JTextField out = part(main, "edtOut");
        // A KEY_TYPED newline on the output field stands for pressing Enter; it runs inside calc's
        // event-thread task like the button click.
        assertNull(calc(main, "0.6", "12", () -> out.dispatchEvent(new KeyEvent(out, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'))));
        // R1 = 4.3 * 19 = 81.7 ideal, 82k nearest: 0.6 * 86.3 / 4.3 = 12.0419 V.
        assertRow(main, 0, "82.0k", "4.3k", "12.0419V ", "0.35%");
        assertEquals(23, table(main).getRowCount());

        // 0.8 / 1 gives differences of one and of two digits, such as 2.22% and 13.33%.
        calc(main, "0.8", "1", button::doClick);
        // Compares parsed numbers, not text, since "13.33%" would sort before "2.22%" as a string.
        for (int r = 1; r < 23; r++) {
            assertTrue(difference(main, r - 1) <= difference(main, r), "row " + r);
        }
    }

    @Test
    void calcTakesTheNearestSeriesValueInWhicheverDecadeItLies() throws Exception {
        Main main = open();
        JButton button = part(main, "btnCalc");
        calc(main, "0.6", "12", button::doClick);
        // Ideal 6.8 * 19 = 129.2: 130 beats 120 and lies in the third decade.
        assertRow(main, rowOf(main, "6.8k"), "130.0k", "6.8k", "12.0706V ", "0.59%");
        // Ideal 1.6 * 19 = 30.4: the series has no 3.0, and 33 is nearer than 27.
        assertRow(main, rowOf(main, "1.6k"), "33.0k", "1.6k", "12.9750V ", "8.12%");
        calc(main, "0.1", "100", button::doClick);
        // Ideal R1 is 1.0 * 999 = 999k and 1000k is nearest: 0.1 * 1001 / 1 = 100.1 V, 0.10% above
        // 100.
        assertRow(main, rowOf(main, "1.0k"), "1000.0k", "1.0k", "100.1000V ", "0.10%");
    }

    @Test
    void differenceIsCountedOnBothSidesAndAnOutputEqualToFbIsAccepted() throws Exception {
        Main main = open();
        JButton button = part(main, "btnCalc");
        calc(main, "0.8", "3.3", button::doClick);
        // 0.8 * 4.4 / 1.1 = 3.2 V lies 0.1 below 3.3 and the next row's 3.4 V lies 0.1 above, both
        // 3.03%, so the difference is the size of the gap whichever side it falls on.
        assertRow(main, rowOf(main, "1.1k"), "3.3k", "1.1k", "3.2000V ", "3.03%");
        assertRow(main, rowOf(main, "1.2k"), "3.9k", "1.2k", "3.4000V ", "3.03%");
        // An output equal to the feedback voltage must give no dialog and a full table.
        assertNull(calc(main, "2.5", "2.5", button::doClick));
        assertEquals(23, table(main).getRowCount());
    }

    @Test
    void leftClickOnTheSiteLabelOpensTheSiteInTheBrowser() throws Exception {
        // The test expects the file named by STUB_BROWSER_LOG to appear only when a browser is
        // launched, holding the opened address; deleting it first leaves only this test's click in
        // it.
        Path log = Path.of(System.getenv("STUB_BROWSER_LOG"));
        Files.deleteIfExists(log);
        Main main = open();
        JLabel site = part(main, "jLabel7");
        click(site, MouseEvent.BUTTON3);
        // A fixed pause gives a wrongly launched browser time to write before its absence is
        // asserted.
        Thread.sleep(1000);
        assertFalse(Files.exists(log), "a right click opened the browser");
        click(site, MouseEvent.BUTTON1);
        for (int i = 0; i < 500 && !Files.exists(log); i++) {
            Thread.sleep(20);
        }
        // The extra pause lets the writer finish its line before the file is read.
        Thread.sleep(200);
        assertEquals(List.of("https://devsite.example/"), Files.readAllLines(log));
    }

    @Test
    void wrongInputShowsItsMessageAndLeavesTheTableEmpty() throws Exception {
        Main main = open();
        JButton button = part(main, "btnCalc");
        // Each case holds the feedback text, the output text and the exact message expected.
        String[][] cases = {
            {"0.8", "три", "Неверно введено вещественное значение в поле напряжения"},
            {"3.3", "0.8", "Ничего не получится"},
            {"0", "3.3", "Хорошая попытка, но нет"},
        };
        for (String[] c : cases) {
            // A valid run first fills the table, so the empty-table check proves the bad input
            // cleared it.
            assertNull(calc(main, "0.8", "3.3", button::doClick));
            assertEquals(c[2], calc(main, c[0], c[1], button::doClick), c[0] + " / " + c[1]);
            assertEquals(0, table(main).getRowCount(), c[0] + " / " + c[1]);
        }
    }

    @Test
    void closingSavesTheVoltagesForTheNextStart() throws Exception {
        // With no saved file the fields show the defaults 0.8 and 3.3.
        Files.deleteIfExists(Path.of("last.dat"));
        Main main = open();
        assertEquals("0.8", this.<JTextField>part(main, "edtFB").getText());
        assertEquals("3.3", this.<JTextField>part(main, "edtOut").getText());
        SwingUtilities.invokeAndWait(() -> {
            this.<JTextField>part(main, "edtFB").setText("1.25");
            this.<JTextField>part(main, "edtOut").setText("12");
            // Calling the listeners directly, inside invokeAndWait, makes the save finish before
            // the file size is checked.
            for (WindowListener l : main.getWindowListeners()) {
                l.windowClosing(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertEquals(8, new File("last.dat").length());
        Main next = open();
        assertEquals("1.25", this.<JTextField>part(next, "edtFB").getText());
        // The output comes back as "12.00", formatted with two decimals, while "1.25" is shown as
        // typed.
        assertEquals("12.00", this.<JTextField>part(next, "edtOut").getText());
    }

    private void click(JLabel label, int button) throws Exception {
        // A single click at (5, 5) with no modifiers and no popup flag; only the button varies.
        SwingUtilities.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, button)));
    }

    /**
     * invokeAndWait ensures the frame is built and visible when this returns.
     */
    private Main open() throws Exception {
        AtomicReference<Main> main = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            main.set(new Main());
            main.get().setVisible(true);
        });
        return main.get();
    }

    /**
     * Types the two voltages, runs the trigger on the event thread and returns the message of the
     * dialog it shows, closing that dialog, or null when it shows none.
     */
    private String calc(Main main, String fb, String out, Runnable trigger) throws Exception {
        // Set only after the trigger returns, which a modal dialog delays until it is disposed.
        AtomicBoolean done = new AtomicBoolean();
        SwingUtilities.invokeLater(() -> {
            this.<JTextField>part(main, "edtFB").setText(fb);
            this.<JTextField>part(main, "edtOut").setText(out);
            trigger.run();
            done.set(true);
        });
        String message = null;
        // Polls for up to about ten seconds; only the first dialog's message is kept.
        for (int i = 0; i < 500 && !done.get(); i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && message == null) {
                    // Takes the dialog's first content component to be the JOptionPane that shows
                    // the message.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    message = (String) pane.getMessage();
                    // Disposing on the event thread ends the modal dialog, letting the trigger
                    // return and done be set.
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
            Thread.sleep(20);
        }
        assertTrue(done.get(), "the calculation did not end");
        return message;
    }

    private void assertRow(Main main, int row, String... cells) {
        for (int c = 0; c < cells.length; c++) {
            assertEquals(cells[c], table(main).getValueAt(row, c), "row " + row + ", column " + c);
        }
    }

    private float difference(Main main, int row) {
        // Column 3 holds text such as "3.03%"; the sign is stripped before parsing.
        return Float.parseFloat(((String) table(main).getValueAt(row, 3)).replace("%", ""));
    }

    /**
     * Rows are ordered by difference, so a pair is found by its R2 text in column 1 instead of by
     * position.
     */
    private int rowOf(Main main, String r2) {
        for (int r = 0; r < table(main).getRowCount(); r++) {
            if (r2.equals(table(main).getValueAt(r, 1))) {
                return r;
            }
        }
        throw new AssertionError("no row for R2 " + r2);
    }

    private JTable table(Main main) {
        return part(main, "jTable1");
    }

    @SuppressWarnings("unchecked")
    private <T> T part(Main main, String name) {
        try {
            // Reads the field declared on Main by reflection, whatever its access; a wrong name
            // fails the test as an AssertionError.
            java.lang.reflect.Field field = Main.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(main);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
