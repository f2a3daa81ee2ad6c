/*
 * Shows a borderless splash window with a background image, a progress bar and a status line while
 * the main application prepares itself. start builds and shows the stage once. After that,
 * handleApplicationNotification copies the progress fraction and message from each progress
 * message into the bar and the text. Any state-change notification hides the window instead.
 */
package com.renlato;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;

public class MabiIccoPreloader extends Preloader {
	Logger logger = Logger.getLogger(getClass());
    Stage stage;
    Text statusText;
    ProgressBar progressBar;
 
    @Override
    public void start(Stage stage) throws Exception {
        this.stage = stage;
        this.stage.initStyle(StageStyle.TRANSPARENT);
        Scene scene = buildScene();
		// The stylesheet is resolved relative to this class's package, so Splash.css must sit
		// beside it; a missing resource makes getResource return null and start fail.
		scene.getStylesheets().add(getClass().getResource("Splash.css").toExternalForm());
        this.stage.setScene(scene);
    	this.stage.getIcons().add(new Image(Main.class.getResourceAsStream("/com/renlato/img/H4.png")));
        this.stage.show();
    }
 
    private Scene buildScene() {
        // The bar width and the scene size of 439 by 248 match the fitted image, so the bar spans
        // the full splash along its bottom edge.
        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(439);
 
        statusText = new Text("");
        statusText.setFont(Font.font("宋体", FontWeight.BOLD, 14d));
        statusText.setFill(Color.web("#abcf9f"));
        ImageView imageView = new ImageView(new Image(MabiIccoPreloader.class.getResourceAsStream("/com/renlato/img/Splash.jpg")));
        imageView.setFitWidth(439);
        imageView.setFitHeight(248);
        AnchorPane root = new AnchorPane();
        root.getChildren().add(imageView);
        root.getChildren().add(progressBar);
        root.getChildren().add(statusText);
 
        AnchorPane.setBottomAnchor(progressBar, 1d);
        AnchorPane.setBottomAnchor(statusText, 12d);
        AnchorPane.setLeftAnchor(statusText, 10d);
 
        return new Scene(root, 439, 248);
    }
 
    @Override
    public void handleApplicationNotification(PreloaderNotification info) {
        // Main.init and Main.initTopLayout send these messages with fractions 0.2, 0.3, 0.5 and
        // 0.8, which the bar shows directly.
        if (info instanceof ProgressMessageNotification) {
            ProgressMessageNotification progressNotification = ((ProgressMessageNotification) info);
            String message = progressNotification.getMessage();
            double progress = progressNotification.getProgress();
            progressBar.setProgress(progress);
            statusText.setText(null);
            statusText.setText(message);
        } else if (info instanceof StateChangeNotification) {
            stage.hide();
        }
    }
 
    /**
     * Starts the splash on its own with no command-line arguments.
     */
    public static void main(String[] args) {
        launch(new String[0]);
    }
}
