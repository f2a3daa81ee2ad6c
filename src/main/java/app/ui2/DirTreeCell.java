/*
 * Read-only counterpart of the checkable cell. It draws each Dir either as a heading with an icon
 * and 18-point text, when the name is in AppConfig.sectionTitleList, or as plain 14-point dark
 * blue text. updateItem delegates to renderItem, which rebuilds the HBox on each call and clears
 * the cell for empty or null items.
 */
package app.ui2;

import com.renlato.AppConfig;
import com.renlato.pojo.Dir;

import javafx.geometry.VPos;
import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class DirTreeCell extends TreeCell<Dir> {

    protected void renderItem(Dir item, boolean empty) {
        super.updateItem(item, empty);

        // Testing for null as well as empty keeps getName below from being called on a missing
        // item.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            HBox hBox = new HBox();
            hBox.setSpacing(10);
            // Headings are detected by name only, so any Dir whose name equals a section title is
            // drawn as a heading.
            if (AppConfig.sectionTitleList.contains(item.getName())){
                // 创建 ImageView 对象
                ImageView imageView = new ImageView(new Image(DirTreeCell.class.getResourceAsStream("/com/renlato/img/config.png")));
                imageView.setFitWidth(24);
                imageView.setFitHeight(24);
                hBox.getChildren().add(imageView);
                Text text =new Text(item.getName());
                text.setFont(Font.font("null",18));
                text.setTextOrigin(VPos.CENTER);
                text.setTextAlignment(TextAlignment.CENTER);
                hBox.getChildren().add(text);
            }else {
                Text text =new Text(item.getName());
                text.setFont(Font.font("null",14));
                text.setFill(Color.web("#101442"));
                text.setTextOrigin(VPos.CENTER);
                text.setTextAlignment(TextAlignment.CENTER);
                hBox.getChildren().add(text);
            }
            setGraphic(hBox);
        }
    }

    @Override
    protected void updateItem(Dir item, boolean empty) {
        renderItem(item, empty);
    }
}
