/*
 * Shows a dialog with a checkbox tree of category directories on the left and a flow pane on the
 * right, and on confirm records the given files under each chosen directory. The constructor first
 * calls buildTree, which may narrow a mixed file type through detectFileType; it returns null when
 * the files cannot share one type, and the dialog then shows only a message. Otherwise the OK
 * action reads the shared dirs list and builds one SFile per file and directory. It saves them in
 * one batch per directory and adds thumbnails to any open main-window tab whose id matches the
 * directory id. It then warns about files already at five categories, hides itself and can close
 * its owner stage.
 */
package app.ui2;

import com.google.common.io.Files;
import com.renlato.AppConfig;
import com.renlato.MainController;
import com.renlato.pojo.Dir;
import com.renlato.pojo.SFile;
import com.renlato.util.FileUtil;
import dao.DirDao;
import dao.SFileDao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.controlsfx.control.ButtonBar;
import org.controlsfx.control.action.AbstractAction;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;

/**
 * 文件移动对话框，左侧是分类树
 */
public class FileMoveDialog extends Dialog {

    /**
     * Files to move. The OK action iterates this same list when it is pressed, so its contents are
     * read at confirm time, not at construction.
     */
    private ObservableList<File> files;

    /**
     * 控制器
     */
    private Initializable controller;

    /**
     * 完成后是否关闭所属窗口
     */
    private boolean closeOnDone = false;

    /**
     * 文件的类型
     */
    private Integer fileType;

    /**
     * Preferred size of the tree, 180 by 400.
     */
    private final double viewWidth = 180;
    private final double viewHeight = 400;

    /**
     * 排除该id
     */
    private Integer excludeDirId;

    /**
     * Target directories for the OK action. It is handed to every CheckableDirTreeCell the tree
     * builds, and nothing else here adds to it.
     */
    private ObservableList<Dir> dirs = FXCollections.observableArrayList();

    public ObservableList<Dir> getDirs() {
        return dirs;
    }

    public void setExcludeDirId(Integer excludeDirId) {
        this.excludeDirId = excludeDirId;
    }

    public void setController(Initializable controller) {
        this.controller = controller;
    }

    /**
     * Stores the arguments before building the tree, because buildTree reads files and fileType.
     * The OK action later casts owner to Stage.
     */
    public FileMoveDialog(Object owner, String title, ObservableList<File> files, boolean closeOnDone, Integer fileType) {

        super(owner, title);

        this.files = files;
        this.closeOnDone = closeOnDone;
        this.fileType = fileType;

        // 实例化
        final SplitPane splitPane = new SplitPane();
        splitPane.setDividerPositions(0.6f, 0.4f);

        // flow pane放到右边
        final FlowPane flowPane = new FlowPane();
        flowPane.setPadding(new Insets(10, 10, 10, 10));
        flowPane.setVgap(5);
        flowPane.setHgap(10);
        flowPane.setPrefWrapLength(54);
        flowPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // 树
        TreeView tree = buildTree(flowPane);

        // Null means the files mixed types. The dialog then holds only this message and returns
        // before the OK action is built, so nothing can be saved from it.
        if (tree == null) {
            AnchorPane anchorPane = new AnchorPane();

            anchorPane.getStylesheets().add("com/renlato/view/cell/Cell.css");

            anchorPane.setPrefWidth(400);
            anchorPane.setPrefHeight(150);

            Text text = new Text(" 无法将 “视频文件” 和 “压缩文件” 一起进行移动。");
            text.setFont(Font.font(null, 14)); // 字号

            AnchorPane.setTopAnchor(text,10.0);
            AnchorPane.setLeftAnchor(text,10.0);

            anchorPane.getChildren().add(text);

            setContent(anchorPane);
            return;
        }

        // 设置分割面板的各项节点
        splitPane.getItems().addAll(tree, flowPane);

        // 内容部分均加入.并设置按钮和行为
        setContent(splitPane);

        //保存
        Action okAction = new AbstractAction("+确定") {
            @Override
            public void handle(ActionEvent ae) {

                // 超过分类。失败计数
                int failedCount = 0;

                // 分类的最大数量是5个，统计已达上限的文件
                for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
                    File file = iterator.next();
                    // A file counts as failed when dirsByPath already holds exactly five entries
                    // for its absolute path. For example, three files where two are at five give
                    // failedCount 2. The count is used only for the warning shown after saving.
                    if (SFileDao.dirsByPath.
                            containsKey(file.getAbsolutePath()) &&
                            SFileDao.dirsByPath.
                                    get(file.getAbsolutePath()).size() == 5) {
                        failedCount++;
                    }
                }

                //依次遍历选中的目录
                for (Iterator<Dir> iterator = FileMoveDialog.this.dirs.iterator(); iterator.hasNext(); ) {

                    Dir dir = iterator.next();

                    //排除id不添加
                    if (excludeDirId != null &&
                            excludeDirId.intValue() == dir.getId()) {
                        continue;
                    }

                    // One batch per directory: 3 files moved into 2 directories give two saves of
                    // 3 records each.
                    List<SFile> sfiles = new ArrayList<>();

                    //保存数据库的files
                    for (Iterator<File> iterator1 = files.iterator(); iterator1.hasNext(); ) {
                        File file = iterator1.next();

                        // 保存数据库
                        SFile sFile = new SFile();
                        sFile.setFpath(file.getAbsolutePath());
                        sFile.setFilename(file.getName());
                        sFile.setFiletype(FileUtil.getFileType(file.getAbsolutePath()));
                        // Directory id, name and vtype are copied into every record, so the same
                        // file gets one record per chosen directory.
                        sFile.setVid(dir.getId());
                        sFile.setVname(dir.getName());
                        //从dir中拿到分类
                        sFile.setVtype(dir.getVtype());
                        // New records start with 0 hits, an empty remark and grade 0.
                        sFile.setHit(0);
                        sFile.setRemark("");
                        sFile.setGrade(0);

                        sfiles.add(sFile);
                    }

                    SFileDao.getInstance().save(sfiles);

                    // 展示在tab中
                    for (Iterator<SFile> sfileIterator = sfiles.iterator(); sfileIterator.hasNext(); ) {

                        SFile sFile = sfileIterator.next();

                        // Thumbnails are added only for a MainController, but the tab list is
                        // taken from MainController.getInstance(), not from the stored controller.
                        if (controller != null && controller instanceof MainController) {
                            {
                                MainController mainController = (MainController) controller;

                                for (Iterator<Tab> iterator1 = MainController.getInstance().getCenterContain().getTabs().iterator(); iterator1.hasNext(); ) {
                                    Tab tab = iterator1.next();

                                    // Tabs are matched by an id equal to the directory id as a
                                    // string; id 7 matches a tab whose id is "7". The tab's user
                                    // data must be a HashMap that holds a DirFlowPane under
                                    // "pane".
                                    if (tab.getId().equals(String.valueOf(dir.getId()))) {

                                        DirFlowPane dirFlowPane = (DirFlowPane) ((HashMap<String, Object>) tab.getUserData()).get("pane");

                                        //切换为混合时。要看类型。然后加入对应分类中
                                        switch (dir.getVtype()) {
                                            // For vtype 0 a picture thumbnail is always added, and
                                            // for vtype 1 a video thumbnail, with no extension
                                            // check.
                                            case 0: {

                                                mainController.addPicThumb(dirFlowPane, sFile, dir);

                                                break;
                                            }
                                            case 1: {

                                                mainController.addVideoThumb(dirFlowPane, sFile, dir);

                                                break;
                                            }
                                            case 2:
                                            case 3: {

                                                // For vtypes 2 and 3 the tab's "switch" flag picks
                                                // what is shown: true adds only picture files, false
                                                // only video files, and other extensions add
                                                // nothing.
                                                boolean switchPicShow =
                                                        (boolean) ((HashMap<String, Object>) tab.getUserData()).get("switch");

                                                String ext = com.google.common.io.Files.getFileExtension(sFile.getFpath());

                                                if (switchPicShow && FileUtil.isPicture(ext)) {
                                                    //展示图片的情形
                                                    mainController.addPicThumb(dirFlowPane, sFile, dir);
                                                } else if (!switchPicShow && FileUtil.isVideo(ext)) {
                                                    //展示视频的情形
                                                    mainController.addVideoThumb(dirFlowPane, sFile, dir);
                                                }
                                            }
                                        }

                                        // 只处理第一个匹配的tab
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // 再展示提示框
                if (failedCount != 0) {
                    // 无效情况,表示列表中的分类已达到极限
                    Stage stage = (Stage) owner;
                    // The message embeds failedCount. Owner is cast straight to Stage, so it must
                    // be one.
                    Dialogs.create().owner(stage).title("警告说明").masthead(null)
                            .message("警告文件分类达到上限。有" + failedCount + "个文件移动失败。").showWarning();
                }

                // 隐藏窗口
                FileMoveDialog.this.hide();

                // 如果是设置关闭.
                if (closeOnDone) {
                    ((Stage) owner).close();
                }
            }
        };

        // Marks okAction as the OK/done button so ButtonBar places it accordingly.
        ButtonBar.setType(okAction, ButtonBar.ButtonType.OK_DONE);

        // 对按钮加入确定取消两个按钮
        getActions().addAll(
                okAction,
                Actions.CANCEL);

    }

    // 创建一个树
    private TreeView<Dir> buildTree(FlowPane pane) {

        // Filled only after the mixed-type check, so a null return never queries the database.
        ObservableList<Dir> list = FXCollections.observableArrayList();

        Dir root = new Dir();
        root.setName("Root");
        // Placeholder root named Root; it is hidden once the tree is filled.
        CheckBoxTreeItem<Dir> rootTreeItem = new CheckBoxTreeItem(root);

        TreeView<Dir> tree = new TreeView<>(rootTreeItem);
        // Every cell receives the shared dirs list and the right-hand flow pane.
        tree.setCellFactory(treeView -> new CheckableDirTreeCell(dirs, pane));

        // 设置树形面板首选的宽度与高度
        tree.setPrefSize(viewWidth, viewHeight);

        // 首选背景色
        tree.setStyle("-fx-background-color:#ccc;");

        // 加入树的子节
        try {

            // 如果探测到混合
            if (fileType == 2 || fileType == 3) {
                // A value of 2 or 3 is replaced by the type found from the extensions. This writes
                // back to the fileType field.
                fileType = detectFileType(files);
            }

            // 混合类型无法移动
            if (fileType == 2) {
                // Mixed files return null, which the constructor turns into the message-only
                // dialog.
                return null;
            }

            list.addAll(DirDao.getInstance().findByType(fileType));

            // Groups directories by vtype under the root. The first directory of each vtype
            // becomes the group node and also its first child, and later ones of the same vtype go
            // under it. For example, A and B with vtype 0 and C with vtype 1 give root → [A → [A,
            // B], C → [C]]. A directory whose name is in AppConfig.sectionTitleList still creates
            // or finds its group but is not added as a child.
            for (Iterator<Dir> iterator = list.iterator(); iterator.hasNext(); ) {
                Dir dir = iterator.next();

                TreeItem<Dir> dirNode = new TreeItem<>(dir);

                boolean flag = false; // 是否已找到同类节点

                for (Iterator<TreeItem<Dir>> iterator1 = rootTreeItem.getChildren().iterator(); iterator1.hasNext(); ) {

                    TreeItem<Dir> childNode = iterator1.next();

                    // 类型相同
                    if (childNode.getValue().getVtype().intValue() == dir.getVtype().intValue()) {

                        // 加入子节点.
                        if (!AppConfig.sectionTitleList.contains(dirNode.getValue().getName())) {
                            childNode.getChildren().add(dirNode);
                        }

                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    TreeItem<Dir> virtualNode = new TreeItem<>(dir);
                    rootTreeItem.getChildren().add(virtualNode);
                    // 加入子节点.
                    if (!AppConfig.sectionTitleList.contains(dirNode.getValue().getName())) {
                        virtualNode.getChildren().add(dirNode);
                    }
                }
            }

            // 隐藏根节点并允许编辑
            tree.setShowRoot(false);
            tree.setEditable(true);

        } catch (SQLException e) {
            // On a database error the trace is printed and the tree is still returned.
            // setShowRoot(false) and setEditable(true) are then skipped, because they sit inside
            // the try.
            e.printStackTrace();
        }

        return tree;
    }

    /**
     * Each file sets at most one flag, tested in the order video, picture, compressed. Files
     * matching none of them are ignored.
     */
    public int detectFileType(ObservableList<File> files) {

        int type = -1;

        boolean isVideoType = false, isPicType = false, isZIPType = false;

        for (File file : files) {

            String ext = Files.getFileExtension(file.getAbsolutePath());

            if (FileUtil.isVideo(ext)) {
                isVideoType = true;
            } else if (FileUtil.isPicture(ext)) {
                isPicType = true;
            } else if (FileUtil.isCompressed(ext)) {
                isZIPType = true;
            }
        }

        //只有视频到1，
        //只有图片到0，
        //只有压缩到1，
        //视频和压缩到1，
        //其余混合到2
        if (isVideoType && (!isPicType && !isZIPType)) {
            type = 1;
        } else if (!isVideoType && (isPicType && !isZIPType)) {
            type = 0;
        } else if (!isVideoType && (!isPicType && isZIPType)) {
            type = 1;
        } else if (isVideoType && (!isPicType && isZIPType)) {
            type = 1;
        } else {
            type = 2;
        }

        return type;
    }
}
