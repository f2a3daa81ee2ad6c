/*
 * Builds a ControlsFX dialog that shows a QR code of the given address. When download is false, it
 * also shows two lines of text, one of which spells out the address for manual entry. The download
 * flag picks the title, the pane size (250x200 versus 350x280) and whether those text lines are
 * added. The QR image is always added, inside an HBox anchored to the bottom left.
 */
package app.ui2;

import com.renlato.util.QRCodeUtils;

import java.awt.Desktop;

import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.controlsfx.dialog.Dialog;

public class ConnectDialog extends Dialog {

    private static Logger logger = Logger.getLogger(ConnectDialog.class);

    private Stage stage;
    //获取桌面对象
    private Desktop desktop = Desktop.getDesktop();

    public ConnectDialog(Object owner,String address,boolean download) {

        super(owner, download ? "扫描二维码下载手机app" : "使用' 云帆互联 ' 手机app进行连接服务");
        // The owner must be a Stage, otherwise this cast throws ClassCastException.
        this.stage = (Stage)owner;
        AnchorPane anchorPane  = new AnchorPane();
        anchorPane.getStylesheets().add("com/renlato/view/cell/Cell.css");
        if(download){
            anchorPane.setPrefSize(250,200);
        }else {
            anchorPane.setPrefSize(350,280);
        }

        // Created in both modes but attached only when download is false; top anchors 10 and 30
        // stack this line above the next one.
        Text  text = new Text("无法扫描二维码请手动输入IP："+address);
        text.setFont(Font.font(null,14));
        AnchorPane.setTopAnchor(text, 10D);
        AnchorPane.setLeftAnchor(text,10D);
        if (!download) {
            anchorPane.getChildren().add(text);
        }

        Text  text1 = new Text("安卓用户看视频推荐使用：迅雷播放器或者优酷");
        text1.setFont(Font.font(null,14));
        AnchorPane.setTopAnchor(text1, 30D);
        AnchorPane.setLeftAnchor(text1,10D);
        if (!download) {
            anchorPane.getChildren().add(text1);
        }

        HBox hBox = new HBox();
        hBox.getStyleClass().add("vertical_menu");
        //二维码呈现
        ImageView  view = QRCodeUtils.QRcode(address, 200, 200);
        hBox.getChildren().addAll(view);
        AnchorPane.setBottomAnchor(hBox, 20D);
        AnchorPane.setLeftAnchor(hBox,50D);
        anchorPane.getChildren().add(hBox);
        setContent(anchorPane);

    }
}
