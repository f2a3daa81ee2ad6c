/*
 * Button whose graphic is a classpath image and whose look comes from inline styles with a
 * transparent background. On mouse press the padding changes from 5 on every side to 6 top and
 * left and 4 bottom and right, which shifts the icon one pixel down and right. Release restores
 * the normal padding.
 */
package app.ui2;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class IconButton extends Button {

    private final String normalStyle = "-fx-background-color: transparent; -fx-padding: 5, 5, 5, 5;";
    private final String pressedStyle = "-fx-background-color: transparent; -fx-padding: 6 4 4 6;";

    public IconButton(String imagePath) {
        // The path is resolved by getResourceAsStream relative to this class, so a leading slash
        // means the classpath root.
        this.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream(imagePath))));

        this.setStyle(normalStyle);
        this.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                IconButton.this.setStyle(pressedStyle);
            }
        });
        this.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                IconButton.this.setStyle(normalStyle);
            }
        });
    }
}
