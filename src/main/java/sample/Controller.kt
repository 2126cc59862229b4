/*
 * Builds a 9x9 sudoku board in a JavaFX GridPane from a text file and keeps an int matrix, game,
 * in step with the editable cells. load lays out cells at odd grid rows and columns and separator
 * lines at even ones. Each field edit goes through a listener that validates the text and calls
 * changed, which records undo entries, updates game and recolors conflicting clue labels via
 * check. undo and redo set field text directly, so they reach changed through the same listener
 * and use fromStack and fromRedoStack to decide which stack is touched.
 */
package sample

import java.io.File
import java.util.Scanner
import java.util.Stack

import javafx.fxml.FXML
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.scene.paint.Color
import javafx.scene.shape.Line
import javafx.stage.FileChooser

class Controller {

    /**
     * Stroke width for the thick lines around each 3x3 box and the board edge; thin lines keep the
     * default width.
     */
    private val LINE_WIDTH = 5.0
    /**
     * Length of every separator segment, horizontal or vertical.
     */
    private val LINE_SIZE = 20.0

    @FXML
    lateinit var grid: GridPane
    /**
     * Cell values by row then column, 0 for an empty cell; changed keeps it equal to what the
     * fields show.
     */
    private var game = Array(9) { IntArray(9) }
    /**
     * Undo entries; each Change stores grid coordinates, not cell indexes, and the text to put
     * back.
     */
    private var stack = Stack<Change>()
    private var redoStack = Stack<Change>()
    /**
     * Set by undo so the next change is neither pushed on stack nor clears redoStack.
     */
    private var fromStack = false
    /**
     * Set by redo so the resulting change still goes onto stack but redoStack is kept.
     */
    private var fromRedoStack = false

    fun load() {
        val fileChooser = FileChooser()
        fileChooser.title = "Vyber sudoku"
        // Cancelling the dialog leaves the board and history untouched.
        val file: File = fileChooser.showOpenDialog(grid.scene.window) ?: return
        val fileScanner = Scanner(file)
        // Old nodes and history are dropped together, so undo entries never point at positions of
        // a previous board.
        grid.children.clear()
        stack.clear()
        redoStack.clear()
        var iCounter = 0
        var jCounter = 0
        var gameIndex = 0
        var row: String
        // Even i reads one file line and lays out cells in grid row i+1; odd i draws a horizontal
        // separator in grid row i+1, so cell rows are 1, 3, ..., 17.
        for (i in 0..17) {
            if (i == 0) {
                for (j in 0..17) {
                    val line = Line(0.0, 0.0, LINE_SIZE, 0.0)
                    line.strokeWidth = LINE_WIDTH
                    grid.add(line, j, i)
                }
            }
            if (i % 2 == 0) {
                // The first nine file lines each need nine characters, a digit or '.'; any other
                // character makes parseInt throw, and too few lines make nextLine throw.
                row = fileScanner.nextLine()
                row.forEachIndexed { index, c ->
                    game[gameIndex][index] = if (c == '.') 0 else Integer.parseInt(c.toString())
                }
                gameIndex++
                for (j in 0..17) {
                    if (j == 0) {
                        val line = Line(0.0, 0.0, 0.0, LINE_SIZE)
                        line.strokeWidth = LINE_WIDTH
                        grid.add(line, j, i + 1)
                    }
                    // Even j is cell j/2 at grid column j+1, so cell 4 lands in column 9.
                    if (j % 2 == 0) {
                        // Blank cells become editable fields and givens become fixed labels; only
                        // labels are ever recolored by redNode and blackNode.
                        if (row[j / 2] == '.') {
                            val textField = TextField()
                            textField.maxWidth = 30.0
                            // Setting text back to oldValue fires this listener again, nested,
                            // before the current call goes on. For example, typing "a" into an
                            // empty field resets it to "", the nested call's changed finds no
                            // difference, and the outer call's changed finds none either.
                            textField.textProperty().addListener { _, oldValue, newValue ->
                                if (newValue != "") {
                                    try {
                                        val value = Integer.parseInt(newValue)
                                        if (value < 1 || value > 9) {
                                            textField.text = oldValue
                                        }
                                    } catch (e: Exception) {
                                        textField.text = oldValue
                                    }
                                }
                                // Catches two-character input such as "+5", which parseInt accepts
                                // as 5.
                                if (newValue.length > 1) {
                                    textField.text = oldValue
                                }
                                // Runs on every text change, reverts included; changed only acts
                                // on fields whose value differs from game.
                                changed()
                            }
                            textField.style = "-fx-text-inner-color: blue;"
                            grid.add(textField, j + 1, i + 1)
                        } else {
                            val label = Label()
                            label.text = row[j / 2].toString()
                            grid.add(label, j + 1, i + 1)
                        }
                    } else {
                        // With 9 odd j per row, the pattern thin, thin, thick puts thick lines at
                        // columns 6, 12 and 18 and leaves jCounter at 0 for the next row.
                        if (jCounter == 2) {
                            jCounter = 0
                            val line = Line(0.0, 0.0, 0.0, LINE_SIZE)
                            line.strokeWidth = LINE_WIDTH
                            grid.add(line, j + 1, i + 1)
                        } else {
                            grid.add(Line(0.0, 0.0, 0.0, LINE_SIZE), j + 1, i + 1)
                            jCounter++
                        }
                    }
                }
            } else {
                // The same thin, thin, thick pattern downward gives thick lines in grid rows 6, 12
                // and 18.
                if (iCounter == 2) {
                    iCounter = 0
                    for (j in 0..17) {
                        val line = Line(0.0, 0.0, LINE_SIZE, 0.0)
                        line.strokeWidth = LINE_WIDTH
                        grid.add(line, j, i + 1)
                    }
                } else {
                    for (j in 0..17) {
                        grid.add(Line(0.0, 0.0, LINE_SIZE, 0.0), j, i + 1)
                    }
                    iCounter++
                }
            }
        }
        fileScanner.close()
    }

    /**
     * Scans every field rather than only the edited one; each field whose value differs from game
     * is recorded, stored, turned blue and checked.
     */
    private fun changed() {
        grid.children.forEach { node ->
            if (node is TextField) {
                // An emptied field counts as an empty cell.
                val value = if (node.text == "") 0 else Integer.parseInt(node.text)
                val i = transformIndex(GridPane.getRowIndex(node))
                val j = transformIndex(GridPane.getColumnIndex(node))
                if (value != game[i][j]) {
                    // The value undo restores must not become a new undo entry.
                    if (!fromStack) {
                        // Stores grid coordinates and the text the cell held, "" for an empty
                        // cell.
                        stack.push(
                            Change(
                                GridPane.getRowIndex(node),
                                GridPane.getColumnIndex(node),
                                if (game[i][j] == 0) "" else game[i][j].toString()
                            )
                        )
                    }
                    // A fresh user edit discards the redo history; edits made by undo or redo keep
                    // it.
                    if (!fromRedoStack && !fromStack) {
                        redoStack.clear()
                    }
                    // Flags clear on the first differing field, so they cover only the one change
                    // made by undo or redo.
                    fromStack = false
                    fromRedoStack = false
                    game[i][j] = value
                    node.style = "-fx-text-inner-color: blue;"
                    check(node, i, j)
                }
            }
        }
    }

    // Cells sit at odd grid positions, separated by lines
    private fun transformIndex(i: Int) = ((i - 1) / 2)

    /**
     * Compares cell (i, j) with its box, column and row. An equal value turns node red and the
     * matching clue label red, while non-matching clue labels go black. Fields that match are not
     * recolored.
     */
    private fun check(node: Node?, i: Int, j: Int) {
        for (l in getFrom(i)..getTo(i)) {
            for (m in getFrom(j)..getTo(j)) {
                // Box cells in the same row or column are left to the two loops below.
                if (l != i && m != j) {
                    if (game[l][m] == game[i][j]) {
                        (node as TextField).style = "-fx-text-inner-color: red;"
                        redNode(l, m)
                    } else {
                        blackNode(l, m)
                    }
                }
            }
        }
        // The cell's own position also reaches blackNode, which only changes a label there.
        for ((index, ints) in game.withIndex()) {
            if (ints[j] == game[i][j] && index != i) {
                (node as TextField).style = "-fx-text-inner-color: red;"
                redNode(index, j)
            } else {
                blackNode(index, j)
            }
        }
        for ((index, item) in game[i].withIndex()) {
            if (item == game[i][j] && index != j) {
                (node as TextField).style = "-fx-text-inner-color: red;"
                redNode(i, index)
            } else {
                blackNode(i, index)
            }
        }
    }

    /**
     * First index of the 3x3 box holding index; for example, 4 gives 3.
     */
    private fun getFrom(index: Int) = when {
        index <= 2 -> 0
        index <= 5 -> 3
        else -> 6
    }

    /**
     * Last index of that box; for example, 4 gives 5.
     */
    private fun getTo(index: Int) = when {
        index <= 2 -> 2
        index <= 5 -> 5
        else -> 8
    }

    /**
     * The label for cell (i, j) sits at grid position (2i+1, 2j+1); fields there are skipped.
     */
    private fun redNode(i: Int, j: Int) {
        grid.children.forEach { node ->
            if (GridPane.getRowIndex(node) != null && GridPane.getRowIndex(node) == i * 2 + 1
                && GridPane.getColumnIndex(node) != null && GridPane.getColumnIndex(node) == j * 2 + 1 && node is Label
            ) {
                node.textFill = Color.RED
            }
        }
    }

    private fun blackNode(i: Int, j: Int) {
        grid.children.forEach { node ->
            if (GridPane.getRowIndex(node) != null && GridPane.getRowIndex(node) == i * 2 + 1
                && GridPane.getColumnIndex(node) != null && GridPane.getColumnIndex(node) == j * 2 + 1 && node is Label
            ) {
                node.textFill = Color.BLACK
            }
        }
    }

    /**
     * Walks cells column by column with i inner, stops at the first cell isOK rejects, then shows
     * one of two information alerts.
     */
    fun onCheckClick() {
        var ok = true
        var i = 0
        var j = 0
        while (ok && j <= 8) {
            // When j reaches 9 the loop ends without another isOK call.
            if (i > 8) {
                i = 0
                j++
            }
            if (j <= 8) {
                ok = isOK(i, j)
            }
            i++
        }
        if (ok) {
            val alert = Alert(Alert.AlertType.INFORMATION)
            alert.title = "Výsledek"
            alert.headerText = null
            alert.contentText = "Správně"
            alert.showAndWait()
        } else {
            val alert = Alert(Alert.AlertType.INFORMATION)
            alert.title = "Výsledek"
            alert.headerText = null
            alert.contentText = "Špatně"
            alert.showAndWait()
        }
    }

    private fun isOK(i: Int, j: Int): Boolean {
        // An empty cell fails, so a board with any blank never passes.
        if (game[i][j] == 0) return false
        for (l in 0..8) {
            if (l != i && game[i][j] == game[l][j]) return false
            if (l != j && game[i][j] == game[i][l]) return false
        }
        // Box cells sharing the row or column were already covered by the loop above.
        for (l in getFrom(i)..getTo(i)) {
            for (m in getFrom(j)..getTo(j)) {
                if (l != i && m != j) {
                    if (game[l][m] == game[i][j]) return false
                }
            }
        }
        return true
    }

    /**
     * The field's current text goes on redoStack, then the popped text is put back. Setting the
     * text fires the listener, and with fromStack set, changed updates game without a new undo
     * entry. For example, after typing 5 into an empty cell, undo pops (row, col, ""), pushes
     * (row, col, "5") and clears the field.
     */
    fun undo() {
        if (!stack.empty()) {
            val change = stack.pop()
            fromStack = true
            grid.children.forEach { node ->
                if (GridPane.getRowIndex(node) != null && GridPane.getRowIndex(node) == change.i
                    && GridPane.getColumnIndex(node) != null && GridPane.getColumnIndex(node) == change.j
                ) {
                    // Entries come only from fields, and no line sits at an odd row and odd
                    // column, so the matched node is that field.
                    redoStack.push(Change(change.i, change.j, (node as TextField).text))
                    node.text = change.old
                    // When the text differed, check already ran through the listener; this runs it
                    // again for the restored value.
                    check(node, transformIndex(GridPane.getRowIndex(node)), transformIndex(GridPane.getColumnIndex(node)))
                }
            }
        }
    }

    /**
     * With fromRedoStack set, changed pushes the replaced value onto stack, so a redo can itself
     * be undone, and the rest of redoStack is kept.
     */
    fun redo() {
        if (!redoStack.empty()) {
            val change = redoStack.pop()
            fromRedoStack = true
            grid.children.forEach { node ->
                if (GridPane.getRowIndex(node) != null && GridPane.getRowIndex(node) == change.i
                    && GridPane.getColumnIndex(node) != null && GridPane.getColumnIndex(node) == change.j
                ) {
                    (node as TextField).text = change.old
                    check(node, transformIndex(GridPane.getRowIndex(node)), transformIndex(GridPane.getColumnIndex(node)))
                }
            }
        }
    }

}
