/*
 * Loads the root node from sample.fxml, resolved next to this class, and shows it in a 480 by 480
 * window titled Sudoku.
 */
package sample

import javafx.application.Application
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.stage.Stage

class Main : Application() {

    override fun start(primaryStage: Stage) {
        val root: Parent = FXMLLoader.load(javaClass.getResource("sample.fxml"))
        primaryStage.title = "Sudoku"
        primaryStage.scene = Scene(root, 480.0, 480.0)
        primaryStage.show()
    }

}

fun main(args: Array<String>) {
    // Main is passed as a class, so JavaFX builds the instance itself and calls start on its
    // thread.
    Application.launch(Main::class.java, *args)
}
