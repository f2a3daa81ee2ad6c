/*
 * Builds a fixed-layout payment dialog. It shows a read-only field with the device name from
 * AppConfig.currentName and a payment image loaded from the configured server address. Below that
 * come numbered payment steps, a help link that opens a local image, and a block of red reminders.
 * The constructor creates the PropertyChangeSupport, and addPropertyListener registers listeners
 * on it with this dialog as the source.
 */
package app.ui2;

import com.renlato.AppConfig;

import java.awt.Desktop;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.controlsfx.dialog.Dialog;

public class PaymentDialog  extends  Dialog {

    private Stage stage;
    //获取桌面对象
    private Desktop desktop = Desktop.getDesktop();
    /**
     * Listener registry with this dialog as event source; filled through addPropertyListener.
     */
    private PropertyChangeSupport changeSupport;
    public void addPropertyListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public PaymentDialog(Object owner, String title) {
        super(owner, title);
        this.changeSupport = new PropertyChangeSupport(this);
        // The owner must be a Stage, otherwise this cast throws ClassCastException.
        this.stage = (Stage)owner;
        AnchorPane  anchorPane = new AnchorPane();
        anchorPane.setStyle("-fx-background-color:#f2f1f1; -fx-border-color: #E0EEEE;");
        anchorPane.setPrefSize(120,600);

        // The field is non-editable, non-focusable and transparent rather than a plain Text, so
        // the user can still select and copy the device number as step 3 asks.
        TextField textField =new TextField("设备号 ："+ AppConfig.currentName);
        textField.setFont(Font.font("宋体", FontWeight.BOLD, 16));
        textField.setEditable(false);
        textField.setFocusTraversable(false);
        textField.setPrefColumnCount(20);
        textField.setStyle("-fx-background-color: transparent;");
        anchorPane.getChildren().add(textField);
        AnchorPane.setTopAnchor(textField,2d);
        AnchorPane.setLeftAnchor(textField,60d);

        // The image is loaded from a URL formed from the server address plus "/res/pay.jpg"; it
        // only appears when that address can be reached, as step 1 notes.
        ImageView imageview = new ImageView(AppConfig.getInstance().getServerAddress()+"/res/pay.jpg");
        imageview.setFitWidth(300);
        imageview.setFitHeight(311);
        anchorPane.getChildren().add(imageview);
        AnchorPane.setTopAnchor(imageview,30d);
        AnchorPane.setLeftAnchor(imageview,40d);


        VBox  payprompt  = new VBox(5);
        Text  paytex = new Text("付款流程 ：");
        paytex.setFont(Font.font("宋体", FontWeight.BOLD, 12));
        paytex.setFill(Color.web("#646464"));
        Text  paytex1 = new Text("1：确保软件连接互联网以获取文字上方 [ 付款二维码 ]");
        paytex1.setFont(Font.font("宋体", FontWeight.BOLD, 12));
        paytex1.setFill(Color.web("#646464"));

        Text  paytex2 = new Text("2：扫描图片中的二维码进行付款");
        paytex2.setFont(Font.font("宋体", FontWeight.BOLD, 12));
        paytex2.setFill(Color.web("#646464"));

        Text  paytex3 = new Text("4：付款成功后发送以下信息至邮箱[support@paydesk.example] ");
        paytex3.setFont(Font.font("宋体", FontWeight.BOLD, 12));
        paytex3.setFill(Color.RED);

        Text  paytex4 = new Text("     [ 设备号 ][ 收货邮箱 ][ 支付宝订单号 ] ");
        paytex4.setFont(Font.font("宋体", FontWeight.BOLD, 12));
        paytex4.setFill(Color.RED);

        Text  paytex5 = new Text("3：设备号见本页面最上方,可鼠标 复制 ");
        paytex5.setFont(Font.font("宋体", FontWeight.BOLD, 12));
        paytex5.setFill(Color.web("#646464"));

            Hyperlink  hyperlink =new  Hyperlink("");
            // The leading slash makes Image resolve this path from the classpath root.
            ImageView imageview2 = new ImageView(new Image("/com/renlato/img/waiterhelp.png"));
            hyperlink.setGraphic(imageview2);
            // Opens a local file under AppConfig.baseDir in package/windows with the desktop's
            // default viewer; any exception is caught and ignored, so a missing file leaves the
            // dialog unchanged.
            hyperlink.setOnAction((ActionEvent e) -> {
                try {

                        String pama = AppConfig.baseDir + File.separator + "package" + File.separator + "windows" + File.separator + "dingdan.jpg"  ;
                        File file = new File(pama);
                        desktop.open(file);
                } catch (Exception ioe) {

                }
            });
            // Order here sets the on-screen order: paytex5 carries step 3 and is placed before
            // paytex3, which carries step 4, so steps read 1 to 4.
            payprompt.getChildren().addAll(paytex,paytex1,paytex2,paytex5,paytex3,paytex4,hyperlink);
            // Bottom anchors of 90 and 20 stack this step list above the reminder block that
            // follows.
            AnchorPane.setBottomAnchor(payprompt,90d);
            AnchorPane.setLeftAnchor(payprompt,40d);
            anchorPane.getChildren().add(payprompt);

            VBox  payprompt2  = new VBox(5);
            Text  paytex6 = new Text("****************************特别提醒****************************");
            paytex6.setFont(Font.font("宋体", FontWeight.BOLD, 12));
            paytex6.setFill(Color.RED);
            Text  paytex7 = new Text("请务必在付款后联系客服确认购买信息");
            paytex7.setFont(Font.font("宋体", FontWeight.BOLD, 12));
            paytex7.setFill(Color.RED);
            Text  paytex8 = new Text("无法获取“付款二维码”，请联系QQ客服获取");
            paytex8.setFont(Font.font("宋体", FontWeight.BOLD, 12));
            paytex8.setFill(Color.RED);
            Text  paytex9 = new Text("客服邮箱：support@paydesk.example");
            paytex9.setFont(Font.font("宋体", FontWeight.BOLD, 12));
            paytex9.setFill(Color.RED);
            payprompt2.getChildren().addAll(paytex6,paytex7,paytex8,paytex9);
            AnchorPane.setBottomAnchor(payprompt2,20d);
            AnchorPane.setLeftAnchor(payprompt2,10d);
            anchorPane.getChildren().add(payprompt2);
            setContent(anchorPane);
    }
  }
