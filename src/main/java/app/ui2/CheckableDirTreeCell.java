/*
 * Renders each directory row of a tree either as a heading with an icon, when its name is in
 * AppConfig.sectionTitleList, or as a check box tied to a shared selection. The caller passes in
 * the selectedDirs list and the selectedPane, and many cells may share them. Ticking a box appends
 * the Dir to the list and adds a small Text label to the pane, tagged with the Dir id. Unticking
 * removes both. updateItem delegates to renderItem, which rebuilds the graphic from scratch on
 * every call.
 */
package app.ui2;

import com.renlato.AppConfig;
import com.renlato.pojo.Dir;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class CheckableDirTreeCell extends TreeCell<Dir> {

    /**
     * Selection shared with the caller; membership is tested with contains, so it relies on Dir
     * equality.
     */
    private ObservableList<Dir> selectedDirs ;

    /**
     * Holds one Text label per selected Dir, each tagged with its Dir id under the "id" property
     * so it can be found again on removal.
     */
    private FlowPane selectedPane;

    public CheckableDirTreeCell(ObservableList<Dir> dirs,FlowPane selectedPane){
        this.selectedDirs=dirs;
        this.selectedPane=selectedPane;
    }

    /**
     * Runs on every reuse of the cell and builds a new HBox, and for non-heading rows a new
     * CheckBox and listener, so selection state lives only in selectedDirs.
     */
    public void renderItem(Dir dir, boolean empty) {
        // Lets TreeCell record the new item and empty flag before the graphic is built.
        super.updateItem(dir, empty);

        if (empty) {
            // Clearing both text and graphic keeps a recycled empty cell from showing content from
            // its previous Dir.
            setText(null);
            setGraphic(null);
        } else {
            HBox hBox = new HBox();
            hBox.setSpacing(10);
            if (AppConfig.sectionTitleList.contains(dir.getName())){
                // 创建 ImageView 对象
                ImageView imageView = new ImageView(new Image(CheckableDirTreeCell.class.getResourceAsStream("/com/renlato/img/config.png")));
                imageView.setFitWidth(24);
                imageView.setFitHeight(24);
                hBox.getChildren().add(imageView);
                Text text =new Text(dir.getName());
                text.setFont(Font.font("null",18));
                text.setTextOrigin(VPos.CENTER);
                text.setTextAlignment(TextAlignment.CENTER);
                hBox.getChildren().add(text);
            }else {

                final CheckBox checkBox = new CheckBox(dir.getName());
                // The initial tick comes from the shared list, so a row keeps its state when cells
                // are reused during scrolling; this runs before the listener is attached, so it
                // adds nothing to the pane.
                if (this.selectedDirs.contains(dir)) {
                    checkBox.setSelected(true);
                }
                else {
                    checkBox.setSelected(false);
                }
                Tooltip tooltip = new Tooltip();
                tooltip.setFont(new Font("null", 14));
                checkBox.setTooltip(tooltip);
                checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observableValue, Boolean old_val, Boolean new_val) {
                        // Adding only when the Dir is absent keeps list and pane free of
                        // duplicates. Example: ticking the row for a Dir with id 7 adds it once
                        // and puts one label tagged 7 in the pane.
                        if (checkBox.isSelected() && !CheckableDirTreeCell.this.selectedDirs.contains(dir)){
                            CheckableDirTreeCell.this.selectedDirs.add(dir);
                            Text text = new Text(dir.getName());
                            text.setFont(Font.font("null",12));
                            text.setTextOrigin(VPos.CENTER);
                            text.setTextAlignment(TextAlignment.CENTER);
                            text.getProperties().put("id",dir.getId());
                            CheckableDirTreeCell.this.selectedPane.getChildren().add(text);

                        }else if (CheckableDirTreeCell.this.selectedDirs.contains(dir)){
                            CheckableDirTreeCell.this.selectedDirs.remove(dir);
                            for (Node node : CheckableDirTreeCell.this.selectedPane.getChildren()){
                                // Every pane child is cast to Text and must carry an Integer "id";
                                // any other node in the pane would throw here.
                                Text text = (Text) node;
                                if (((Integer)text.getProperties().get("id")).intValue() ==dir.getId().intValue()){
                                    CheckableDirTreeCell.this.selectedPane.getChildren().remove(text);
                                    // Stopping after the first match removes exactly one label and
                                    // leaves the loop before the changed child list is iterated
                                    // further.
                                    break;
                                }
                            }
                        }
                    }
                });
                hBox.getChildren().add(checkBox);
            }
            setGraphic(hBox);
        }
    }

    @Override
    public void updateItem(Dir item, boolean empty) {
        renderItem(item, empty);
    }
}
