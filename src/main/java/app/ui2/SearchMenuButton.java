/*
 * Menu button built from a list of strings. populateMenu creates one MenuItem per string, each
 * showing a grey 20x20 swatch beside the text, and then sets a search icon as the button graphic.
 * Choosing an item passes its string to the SelectionListener if one is set. The listener is read
 * at click time, so it may be set before or after populateMenu.
 */
package app.ui2;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class SearchMenuButton  extends MenuButton {

    /**
     * Read only while populateMenu runs; changes to the list afterwards do not alter existing menu
     * items.
     */
    private ObservableList<String> items ;

    /**
     * May be null, in which case item clicks do nothing.
     */
    private  SelectionListener listener;

    public SearchMenuButton(ObservableList<String> items){
        this.items = items;
    }

    public void  populateMenu (){
        // Each call appends to getItems without clearing it, so calling populateMenu twice gives
        // two copies of every entry.
        for (String itemName :items){
            MenuItem item = new MenuItem();
            item.setGraphic(createItemGraphic(itemName));
            item.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    if (listener!=null){
                        // Each handler captures its own loop variable, so the listener receives
                        // the exact string that built this item.
                        listener.onItemSelected(itemName);
                    }
                }
            });

            getItems().add(item);
        }
        setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/search.png"))));
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    private HBox createItemGraphic(String itemName) {
        HBox hBox = new HBox();
        hBox.setSpacing(10);

        Rectangle colorRect = new Rectangle(20, 20);
        colorRect.setFill(Color.web("#d4d0c8"));

        Text label = new Text(itemName);
        label.setFont(Font.font(null,14));
        hBox.getChildren().addAll(colorRect,label);
        return hBox;
    }

    /**
     * List cell that draws the same swatch-and-text graphic with spacing 15 instead of 10, and
     * clears the graphic when the item is null.
     */
    class ItemCell extends ListCell<String> {
        public void renderItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null){
                HBox hBox = new HBox();
                hBox.setSpacing(15);
                Rectangle colorRect = new Rectangle(20, 20);
                colorRect.setFill(Color.web("#d4d0c8"));

                Text label = new Text(item);
                label.setFont(Font.font(null,14));
                hBox.getChildren().addAll(colorRect,label);
                setGraphic(hBox);
            }else {
                setGraphic(null);
            }
        }

        @Override
        public void updateItem(String item, boolean empty) {
            renderItem(item, empty);
        }
    }

    /**
     * Callback for menu picks; the argument is the string taken from the items list.
     */
    public interface SelectionListener{

        void  onItemSelected (String itemName);

    }
}
