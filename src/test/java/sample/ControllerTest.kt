/*
 * Runs end-to-end tests against the real window. Each test builds a fresh stage through Main,
 * loads a puzzle through the file dialog, then types into cells and fires buttons. Any access to a
 * JavaFX node goes through later or fx, which queue the work on the FX thread. fx blocks for its
 * result. press returns the pending task, so a caller can keep going while a button's handler is
 * held open by a dialog.
 */
package sample

import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Drives the game as it is joined: Main starts the window, buttons are fired by their text and the
 * "Vyber sudoku" file dialog is answered with xdotool, so it needs a display.
 */
class ControllerTest {

    companion object {
        /**
         * Nine rows of nine characters; a dot marks an empty cell.
         */
        const val PUZZLE = "53..7....\n6..195...\n.98....6.\n8...6...3\n4..8.3..1\n7...2...6\n.6....28.\n...419..5\n....8..79"
        // The solution with row 0, column 2 (a 4) left empty.
        const val ALMOST_SOLVED = "53.678912\n672195348\n198342567\n859761423\n426853791\n713924856\n961537284\n287419635\n345286179"

        @JvmStatic
        @BeforeAll
        fun startFx() {
            // Platform.startup may run only once per JVM, hence @BeforeAll rather than per test.
            Platform.startup {}
            // Without this, hiding every window in close would end the FX runtime, and the next
            // test's stage could not be shown.
            Platform.setImplicitExit(false)
        }
    }

    private lateinit var stage: Stage

    @BeforeEach
    fun start() {
        // Calls start directly on a new Stage instead of Application.launch, which blocks and can
        // run only once.
        stage = fx { Stage().also { Main().start(it) } }
    }

    @AfterEach
    fun close() {
        // The window list is copied first because hiding a window removes it from the live list.
        fx { Window.getWindows().toList().forEach { it.hide() } }
    }

    private fun <T> later(block: () -> T) = FutureTask(block).also { Platform.runLater(it) }

    /**
     * After 20 seconds this throws TimeoutException; an exception inside block comes back wrapped
     * in ExecutionException.
     */
    private fun <T> fx(block: () -> T): T = later(block).get(20, TimeUnit.SECONDS)

    /**
     * Buttons are matched by their exact text; first throws if none matches. The task completes
     * only once the handler returns.
     */
    private fun press(text: String) =
        later { stage.scene.root.lookupAll(".button").map { it as Button }.first { it.text == text }.fire() }

    private fun xdotool(vararg args: String): String {
        val process = ProcessBuilder("xdotool", *args).start()
        process.waitFor(20, TimeUnit.SECONDS)
        return process.inputStream.bufferedReader().readText()
    }

    // A null puzzle cancels the dialog.
    private fun load(puzzle: String?) {
        // The file is written even when cancelling, so every path takes the same steps.
        val file = File.createTempFile("sudoku", ".txt")
        file.deleteOnExit()
        file.writeText(puzzle ?: "")
        // The button is pressed before searching, since the dialog opens inside its handler.
        val loaded = press("Načíst")
        // --sync waits until a window with that name exists; the first output line is its id.
        val dialog = xdotool("search", "--sync", "--name", "Vyber sudoku").lines().first()
        xdotool("windowfocus", "--sync", dialog)
        if (puzzle == null) {
            xdotool("key", "Escape")
        } else {
            xdotool("key", "ctrl+l")
            xdotool("type", file.path)
            Thread.sleep(500)
            xdotool("key", "Return")
        }
        // Waiting for the handler ensures the grid is redrawn before the test reads it.
        loaded.get(20, TimeUnit.SECONDS)
    }

    /**
     * Cell (i, j) sits at grid row 2i+1, column 2j+1; for example, cell(1, 5) is row 3, column 11.
     */
    private fun cell(i: Int, j: Int): Node = fx {
        (stage.scene.lookup("#grid") as GridPane).children
            .first { GridPane.getRowIndex(it) == 2 * i + 1 && GridPane.getColumnIndex(it) == 2 * j + 1 }
    }

    private fun field(i: Int, j: Int) = cell(i, j) as TextField

    /**
     * Appends rather than replaces, so text already in the field stays in front.
     */
    private fun type(i: Int, j: Int, text: String) = field(i, j).let { fx { it.appendText(text) } }

    private fun check(): String {
        val done = press("Zkontrolovat")
        var pane: DialogPane? = null
        // Polls every 100 ms for a window whose root is a DialogPane. The loop stops early if the
        // handler finishes without one, and then the !! below throws.
        while (pane == null && !done.isDone) {
            Thread.sleep(100)
            pane = fx { Window.getWindows().mapNotNull { it.scene?.root as? DialogPane }.firstOrNull() }
        }
        val alert = pane!!
        // Closing the alert lets the handler return, so done can complete.
        fx { (alert.lookupButton(ButtonType.OK) as Button).fire() }
        done.get(20, TimeUnit.SECONDS)
        return alert.contentText
    }

    @Test
    fun loadDrawsGivenDigitsAsLabelsAndEmptyCellsAsFields() {
        load(PUZZLE)
        assertEquals("Sudoku", stage.title)
        PUZZLE.lines().forEachIndexed { i, row ->
            row.forEachIndexed { j, c ->
                val node = cell(i, j)
                // Given digits are Labels; dots become empty TextFields.
                if (c == '.') assertEquals("", (node as TextField).text) else assertEquals("$c", (node as Label).text)
            }
        }
        // Cancelling the dialog keeps the puzzle.
        load(null)
        assertEquals("5", (cell(0, 0) as Label).text)
    }

    @Test
    fun cellTakesOneDigitFromOneToNine() {
        load(PUZZLE)
        type(0, 2, "0")
        type(0, 2, "a")
        assertEquals("", field(0, 2).text)
        type(0, 2, "4")
        // A second digit after the 4 is expected to be refused.
        type(0, 2, "2")
        assertEquals("4", field(0, 2).text)
    }

    @Test
    fun clashesTurnRed() {
        load(PUZZLE)
        type(0, 2, "5")
        assertEquals(Color.RED, (cell(0, 0) as Label).textFill)
        assertEquals("-fx-text-inner-color: red;", field(0, 2).style)
        // The box of row 1, column 1 also holds the typed 5; the given 5 in its row turns red as well.
        assertNotEquals(Color.RED, (cell(1, 5) as Label).textFill)
        type(1, 1, "5")
        assertEquals(Color.RED, (cell(1, 5) as Label).textFill)
    }

    @Test
    fun checkAnswersRightOnlyForAFullGridWithoutClashes() {
        load(ALMOST_SOLVED)
        type(0, 2, "4")
        assertEquals("Správně", check())
        field(0, 2).let { fx { it.clear() } }
        assertEquals("Špatně", check())
        type(0, 2, "5")
        assertEquals("Špatně", check())
    }

    @Test
    fun undoRestoresTheTextTheCellHeldAndForgetsAnEarlierPuzzle() {
        load(PUZZLE)
        type(0, 2, "1")
        // Setting text directly replaces 1 with 2 as a single edit that can be undone.
        field(0, 2).let { fx { it.text = "2" } }
        press("Zpět").get()
        assertEquals("1", field(0, 2).text)
        press("Zpět").get()
        assertEquals("", field(0, 2).text)
        type(0, 2, "1")
        field(0, 2).let { fx { it.text = "2" } }
        // Reloading is expected to clear the undo history, so the undo below finds nothing and the
        // cell stays empty.
        load(PUZZLE)
        press("Zpět").get()
        assertEquals("", field(0, 2).text)
    }

    @Test
    fun redoPutsBackTheUndoneDigit() {
        load(PUZZLE)
        type(0, 2, "1")
        press("Zpět").get()
        press("Znovu").get()
        assertEquals("1", field(0, 2).text)
        // The redone digit goes back onto the undo history.
        press("Zpět").get()
        assertEquals("", field(0, 2).text)
    }

}
