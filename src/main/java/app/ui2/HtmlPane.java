/*
 * Wraps a WebView that loads the given URL inside a Region, styled from the Cell.css beside this
 * class.
 */
package app.ui2;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

class HtmlPane extends Region {

    final WebView webView = new WebView();
    final WebEngine engine = webView.getEngine();

    public HtmlPane(String url) {
        getStylesheets().add(getClass().getResource("Cell.css").toExternalForm());
        getStyleClass().add("ScrollPane-custom");
        engine.load(url);
        getChildren().add(webView);
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // The web view always fills the whole region.
        layoutInArea(webView, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
    }

    /**
     * Preferred size is fixed at 200 by 300, whatever the other dimension.
     */
    @Override protected double computePrefWidth(double height) {
        return 200;
    }

    @Override protected double computePrefHeight(double width) {
        return 300;
    }

}
