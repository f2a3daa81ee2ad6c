/*
 * Builds a dialog that edits a Dir through a two-column GridPane: row 0 holds the name, and each
 * later row holds one tag as a key field beside a value field or ChoiceBox. Four actions drive it.
 * One appends an empty tag row. One slides in a list of preset tag names, and picking a name adds
 * a row with a ChoiceBox of allowed values. One removes that list. One checks row 1 and hands the
 * whole grid to DirSaver. The order of the grid's children matters, because saving reads children
 * by position and DirManager groups them into tags by walking them in that order.
 */
package app.ui2;

import com.renlato.AppConfig;
import com.renlato.MainController;
import com.renlato.pojo.Dir;
import com.renlato.pojo.DirExt;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.controlsfx.control.ButtonBar;
import org.controlsfx.control.action.AbstractAction;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.h2.util.StringUtils;

public class DirEditDialog extends Dialog {

	/**
	 * Index into AppConfig.sectionTitles for the title and into the switch that picks the preset
	 * tag lists; it is also passed to DirSaver as the vtype of a new Dir.
	 */
	int category;
	/**
	 * Lets the anonymous save action hide this dialog, since this inside that action refers to the
	 * action itself.
	 */
	private DirEditDialog self;
	private Dir dir;
	/**
	 * Set through setApp and used only on the edit path, where it becomes DirManager's change
	 * listener; if it was never set, a null listener is registered and no callback fires.
	 */
	private MainController app;
	private Stage stage;
	private Logger logger = Logger.getLogger(getClass());
	
	public void setApp(MainController app) {
		this.app = app;
	}

	public DirEditDialog(Object owner, int category, Dir dir) {
		super(owner, AppConfig.sectionTitles.get(category));
		// The owner must be a Stage, or this cast throws ClassCastException.
		this.stage = (Stage)owner;
		this.category = category;
		this.self = this;
		this.dir = dir;
		buildUi();
	}

	/**
	 * Shared by the actions built in buildUi; nodes go in row by row, key before value, and both
	 * the save check and DirManager rely on that order.
	 */
	final GridPane grid = new GridPane();

	private void buildUi() {
		AnchorPane aPane = new AnchorPane();
		aPane.getStylesheets().add("com/renlato/view/cell/Cell.css");
		final ScrollPane scroll = new ScrollPane();
		scroll.getStyleClass().add("edge-to-edge");
		scroll.setFitToWidth(true);
		scroll.setFitToHeight(true);
		scroll.setPrefHeight(400.0);
		aPane.getChildren().add(scroll);

		grid.setHgap(1.0);
		grid.setVgap(10.0);
		grid.setPrefSize(400, 395);
		grid.setAlignment(Pos.TOP_CENTER);
		grid.setPadding(new Insets(20, 20, 20, 20));
		//位置大小约束
		ColumnConstraints column1 = new ColumnConstraints();
		column1.setPercentWidth(30);
		ColumnConstraints column2 = new ColumnConstraints();
		column2.setPercentWidth(70);
		grid.getColumnConstraints().addAll(column1, column2);

		// Next free grid row; it is an AtomicInteger so the anonymous handlers can advance a
		// counter they capture as final.
		final AtomicInteger nextRow = new AtomicInteger(0);
		//folder name
		final TextField name = new TextField();
		name.setPromptText("创建:"+AppConfig.sectionTitles.get(category));
		// Spans both columns of row 0 and is the grid's first child, so row 1's key and value
		// become children 1 and 2.
		grid.add(name, 0, 0, 2, 1);
		if(dir != null) {
			name.setText(dir.getName());
			nextRow.set(1);
			// Existing tags fill rows 1 to n in list order; with three tags, nextRow ends at 4.
			for (DirExt dirext : dir.getPicext()) {
				final int currentRow = nextRow.getAndIncrement();
				TextField key = new TextField(dirext.getKeyname());
				grid.add(key, 0, currentRow);
				TextField value = new TextField(dirext.getValueshow());
				grid.add(value, 1, currentRow);
			}
		}
		// A new dir, or one without tags, gets an empty first row, which saving reads.
		if(dir == null || dir.getPicext().isEmpty()){
			final TextField key = new TextField();
			key.setPromptText("标签名");
			grid.add(key, 0, 1);
			final TextField value = new TextField();
			value.setPromptText("标签值");
			grid.add(value, 1, 1);
			nextRow.set(2);
		}
		// Appends an empty key/value pair at nextRow, so the rows stay consecutive.
		final AbstractAction addAction = new AbstractAction("+更多选项"){
			@Override public void handle(ActionEvent event) {
				final int currentRow = nextRow.getAndIncrement();
				final TextField key = new TextField();
				key.setPromptText("标签名");
				grid.add(key, 0, currentRow);
				final TextField value = new TextField();
				value.setPromptText("标签值");
				grid.add(value, 1, currentRow);
			}
		};
		final AbstractAction sysAction = new AbstractAction("+系统选项"){
			@Override public void handle(ActionEvent event) {
				final Action owner = this;
				// Disabled at once, so a second click cannot open a second list during the animation.
				owner.disabledProperty().set(true);
				final ListView<String> view = new ListView<String>();
				view.setPrefSize(200, 300);
				view.setMaxHeight(300);
				view.setMinHeight(300);
				view.getStyleClass().add("list-cell");
				view.setId("listView-custom");
				// Starts the list 250 px to the left of the anchor pane's origin, so the translate
				// below slides it into view.
				final double xFromToPosition = -250;
				view.setLayoutX(xFromToPosition);
				view.setLayoutY(70);
				populateOptions(aPane,view);
				Timeline timeline = new Timeline();
				timeline.setCycleCount(1);
				// After a 300 ms pause, fades the list from half to full opacity while moving it
				// to 280 px right of the scroll pane's x, over 500 ms.
				KeyFrame keyFrame = new KeyFrame(Duration.millis(300), new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						FadeTransition fadeTransition = new FadeTransition(Duration.millis(500));
						fadeTransition.setFromValue(0.5);
						fadeTransition.setToValue(1.0);
						TranslateTransition translateTransition = new TranslateTransition(Duration.millis(500));
						translateTransition.setToX(scroll.getLayoutX() + 280);
						ParallelTransition parallelTransition = new ParallelTransition(view, fadeTransition, translateTransition);
						parallelTransition.play();
						parallelTransition.setOnFinished(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								// Both add actions stay disabled while the list is open; they come
								// back when an item is picked or on cancel.
								addAction.disabledProperty().set(true);
								owner.disabledProperty().set(true);
							}
						});
					}
				});
				timeline.getKeyFrames().add(keyFrame);
				timeline.play();
			}
			public void populateOptions(final AnchorPane aPane,final ListView<String> view) {
				final Action owner = this;
				// Maps each preset label to its collection of values; the separate options array
				// fixes the display order, which a HashMap does not keep.
				HashMap<String,Collection> optsMap = new HashMap<>();
				String[] options = null;
				switch (category) {
					case 0:
						optsMap.put("身体局部",AppConfig.bodyParts);
						optsMap.put("行为艺术",AppConfig.photoTypes);
						optsMap.put("系列美女",AppConfig.modelTypes);
						options = new String[]{"身体局部","行为艺术","系列美女"};
						break;
					case 1:
						optsMap.put("女演员身高",AppConfig.heightRanges);
						optsMap.put("男演员国别",AppConfig.regions);
						optsMap.put("女演员肤色",AppConfig.skinTones);
						optsMap.put("女演员性格",AppConfig.temperaments);
						optsMap.put("女演员年龄",AppConfig.ageGroups);
						optsMap.put("影片情节",AppConfig.storyTypes);
						optsMap.put("影片场所",AppConfig.locations);
						options = new String[]{"女演员身高","男演员国别","女演员肤色","女演员性格","女演员年龄","影片情节","影片场所"};
						break;
					case 2:
						optsMap.put("漫画分类",AppConfig.animeGenres);
						optsMap.put("漫画国籍",AppConfig.origins);
						optsMap.put("漫画情节",AppConfig.tags);
						options = new String[]{"漫画分类","漫画国籍","漫画情节"};
						break;
					case 3:
						optsMap.put("擅长剧本",AppConfig.categories);
						optsMap.put("演员国籍",AppConfig.nationalities);
						optsMap.put("女演员身高",AppConfig.heightRanges);
						optsMap.put("女演员肤色",AppConfig.skinTones);
						optsMap.put("女演员性格",AppConfig.temperaments);
						optsMap.put("女演员年龄",AppConfig.ageGroups);
						options = new String[]{"擅长剧本","演员国籍","女演员身高","女演员肤色","女演员性格","女演员年龄"};
						break;
				}
				// unknown categories leave the list empty
				if(options != null) view.setItems(FXCollections
								.observableArrayList(options));
				view.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
					@Override
					public ListCell<String> call(ListView<String> param) {
						ListCell<String> cell = new LabelCell();
						return cell;
					}
				});

				final HashMap<String,Collection> finalOptsMap = optsMap;
				// Picking a label removes the list and adds a row with that label as the key and a
				// ChoiceBox of its values, first entry preselected; then both add actions are
				// enabled again.
				view.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
						aPane.getChildren().remove(view);
						final int currentRow = nextRow.getAndIncrement();
						final TextField key = new TextField();
						key.setText(newValue);
						grid.add(key, 0, currentRow);
						final ChoiceBox value = new ChoiceBox(FXCollections.observableArrayList(finalOptsMap.get(newValue)));
						value.getSelectionModel().select(0);
						grid.add(value, 1, currentRow);
						addAction.disabledProperty().set(false);
						owner.disabledProperty().set(false);
					}
				});
				// Added after the scroll pane, so the list is child 1 of aPane, the index the
				// cancel action removes.
				aPane.getChildren().add(view);

			}
		};

		final AbstractAction cancelAction = new AbstractAction(AppConfig.getInstance().getProperty("cancle.btn")){
			@Override public void handle(ActionEvent event) {
				// Acts only while the preset list is showing: it removes the list and re-enables
				// both add actions, but the dialog stays open.
				if(aPane.getChildren().size()>1) {
					aPane.getChildren().remove(1);
					addAction.disabledProperty().set(false);
					sysAction.disabledProperty().set(false);
				}
			}
		};
		final Action saveAction = new AbstractAction(AppConfig.getInstance().getProperty("save.btn")){
			@Override public void handle(ActionEvent event) {
				// Children 1 and 2 are row 1's key and value TextFields, which always exist
				// because buildUi fills row 1 from the first tag or with an empty pair; only this
				// first tag is checked.
				TextField key = ((TextField) grid.getChildren().get(1));
				TextField value = ((TextField) grid.getChildren().get(2));
				// An empty field gets a hint as its prompt and the dialog stays open; only a
				// filled first tag leads to an insert or update.
				if(StringUtils.isNullOrEmpty(key.getText())) {
					key.setPromptText("必须填写标签名");
				}else
					if(StringUtils.isNullOrEmpty(value.getText())) {
					value.setPromptText("必须填写至少一个标签值");
				}else{
					// A null dir means creating, so a new Dir is inserted; otherwise the existing
					// dir is updated in place and the app is notified.
					if(dir == null) new DirSaver(grid,category).insertDir();
					else new DirSaver(grid,category,dir,app).saveDir();
					self.hide();
				}
			}
		};
		// For a new dir, save stays disabled until the name has text, and the listener below
		// tracks every edit; for an existing dir it starts enabled.
		if(dir==null) saveAction.disabledProperty().set(true);
		name.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if(!StringUtils.isNullOrEmpty(newValue)) saveAction.disabledProperty().set(false);
				else saveAction.disabledProperty().set(true);
			}
		});
		ButtonBar.setType(addAction, ButtonBar.ButtonType.OK_DONE);
		ButtonBar.setType(sysAction, ButtonBar.ButtonType.OK_DONE);
		ButtonBar.setType(cancelAction, ButtonBar.ButtonType.OK_DONE);
		ButtonBar.setType(saveAction, ButtonBar.ButtonType.OK_DONE);

		scroll.setContent(grid);
		setContent(aPane);
		getActions().addAll(sysAction,addAction,cancelAction,saveAction);
	}

	public static void main(String[] args) {
		// Prints where sysselect.html resolves next to this class, or null when it is absent.
		System.out.println(DirEditDialog.class.getResource("sysselect.html"));
	}

	/**
	 * Draws each item as a Label graphic rather than as the cell's text.
	 */
	static class LabelCell extends ListCell<String> {
		public void updateLabel(String text, boolean empty) {
			super.updateItem(text, empty);
			// Empty cells arrive with a null item and get no new graphic.
			if (text != null) {
				setGraphic(new Label(text));
			}
		}

		@Override
		public void updateItem(String name, boolean empty) {
			updateLabel(name, empty);
		}
	};

	/**
	 * Carries the grid, the category and, for edits, the dir and listener into DirManager's insert
	 * or update call.
	 */
	static class DirSaver{
		private GridPane grid = null;

		public DirSaver(GridPane grid,int category){
			this.grid = grid;
			this.category = category;
		}
		public DirSaver(GridPane grid, int category, Dir dir, MainController app) {
			this.grid = grid;
			this.category = category;
			this.dir = dir;
			this.app = app;
		}
		private int category = 0;
		private Dir dir;
		private MainController app;


		public void insertDir(){
			DirManager.getInstance().addDir(grid,category);
		}

		public void saveDir(){
			// Registers app before the update so that updateDir can report the change to it.
			DirManager.getInstance().setListener(app);
			DirManager.getInstance().updateDir(grid,category,dir);
		}

	}
}
