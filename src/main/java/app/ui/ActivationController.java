/*
 * Builds the activation screen inside the FXML-injected pane. On initialize it quietly reports to
 * the configured server that the screen was opened, then adds a prompt text and two buttons. One
 * button copies a user-chosen key file to the license path and fires a "notice" property change;
 * the listener registered at the end of initialize reacts by rewriting the prompt to ask for a
 * restart. The other button opens a payment dialog. The stage given to setStage becomes the owner
 * of both dialogs.
 */
package app.ui;

import api.ApiClient;
import com.renlato.AppConfig;
import com.renlato.util.FileUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import app.ui2.PaymentDialog;
import license.LicenseManager;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

@SuppressWarnings("Duplicates")
public class ActivationController implements Initializable {

    private static Logger logger = Logger.getLogger(ActivationController.class);
    /**
     * Relays the "notice" event from the license button to every listener added through
     * addChangeListener, including the one that initialize registers.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private Desktop desktop = Desktop.getDesktop();

    @FXML private AnchorPane fatherContent;

    private Stage stage;

    public void addChangeListener(PropertyChangeListener listener) {
        this.changeSupport.addPropertyChangeListener(listener);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // 激活页面被打开 联网发送请求
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        // The token is ten digits for year, month, day and hour, followed by the stored key. The
        // server receives it raw in the form and encrypted in the header.
        String token = sdf.format(new Date()) + FileUtil.getTokenKey();
        String pass_token = FileUtil.encryptToken(token);
        // If encryption yields null, the method returns here, so the prompt and both buttons are
        // never added and the pane stays without them.
        if (pass_token == null) {
            logger.warn("pass_token is null");
            return;
        }
        RequestBody formBody = new FormEncodingBuilder()
                .add("token", token)
                .add("pc", "INIT" + ((AppConfig.currentName == null) ? "" : AppConfig.currentName))
                .build();
        Request request = new Request.Builder().url(AppConfig.getInstance().getServerAddress() + "/h4/pc/open").addHeader("token", pass_token).post(formBody).build();
        // The response body is closed and failures are ignored, so the screen never waits on this
        // request or reacts to it.
        ApiClient.getInstance().enqueueQuietly(request);

        // The stylesheet is attached before the HBoxes that use the vertical_menu style class are
        // added.
        fatherContent.getStylesheets().add("com/renlato/view/cell/Cell.css");
        //提示信息
        Text text_state = new Text("请“打赏”激活软件 (2016.06.01起，将仅提供企业用户下载，原已付款个人版自动升级为“功能更全”的企业版。)");
        text_state.setFont(Font.font(null,16));
        // The prompt sits 80 px above the bottom, above the button row at 20 px.
        AnchorPane.setBottomAnchor(text_state, 80.0);
        AnchorPane.setLeftAnchor(text_state, 50.0);
        fatherContent.getChildren().add(text_state);

        //添加两个按钮
        final FileChooser fileChooser = new FileChooser();
        HBox hb_left = new HBox();
        hb_left.getStyleClass().add("vertical_menu");
        ImageView imageView_add = new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/key_32px.png")));
        Button btn_license = new Button("我有激活码要输入", imageView_add);
        hb_left.getChildren().addAll(btn_license);
        // If the chooser is cancelled it returns null and nothing happens. Otherwise the chosen
        // file's text is written over the license path. The old and new values differ, which is
        // what makes PropertyChangeSupport actually deliver the event.
        btn_license.setOnAction(event -> {
            fileChooser.setTitle("请选择您的产品密钥文件");
            // The chooser is reset to the user's home directory on every click.
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
            File file = fileChooser.showOpenDialog(stage);
            if (file != null) {
                //进行license注入
                String source = FileUtil.readFile(file);
                FileUtil.writeFile(source, new File(LicenseManager.licenseTextPath));
                changeSupport.firePropertyChange("notice", "1", "2");
            }
        });
        AnchorPane.setBottomAnchor(hb_left, 20.0);
        AnchorPane.setLeftAnchor(hb_left, 230.0);
        fatherContent.getChildren().add(hb_left);


        HBox hb_right = new HBox();
        hb_right.getStyleClass().add("vertical_menu");
        ImageView imageView_refresh = new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/Pay_32px.png")));
        Button btn_refresh = new Button("3元打赏激活软件", imageView_refresh);
        btn_refresh.setOnAction(event -> {
            // Any exception from building or showing the payment dialog is swallowed, so the click
            // simply has no visible effect.
            try {
                new PaymentDialog(stage, "付款流程说明").show();
            } catch (Exception e) {}
        });

        hb_right.getChildren().addAll(btn_refresh);
        AnchorPane.setBottomAnchor(hb_right, 20.0);
        AnchorPane.setRightAnchor(hb_right, 250.0);
        fatherContent.getChildren().add(hb_right);

        //添加notice监听器 实现页面的动态更改
        this.addChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                text_state.setText("你的密钥已经注入软件,请关闭后重启软件");
                text_state.setFill(Color.web("#e1a037"));
                AnchorPane.setLeftAnchor(text_state, 280.0);
            }
        });

    }
}
