package com.melsavia.gafferscontrol.main;

import com.melsavia.gafferscontrol.gui.ApplicationView;
import com.melsavia.gafferscontrol.state.storage.ModelManagerBase;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.ViewTuple;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Application Launcher
 */
public class Main extends Application {

    /**
     * Set only in start(), so it stays null until JavaFX has called start().
     */
    private static Main instance;

    /**
     * Launch the application after Platform is initialized.
     *
     * @param primaryStage main window stage
     */
    @Override
    public void start(Stage primaryStage) {

        instance = this;

        System.out.println("[APP] Initializing");

        ViewTuple viewTuple =
                FluentViewLoader.fxmlView(ApplicationView.class).load();

        Parent root = viewTuple.getView();

        // Read from the jar manifest's Implementation-Version, which is null when the classes are
        // not run from a jar that sets it.
        String version = Main.class.getPackage().getImplementationVersion();

        if (version == null)
            version = "v0.0";

        // Initialize window properties
        primaryStage.setTitle("Gaffers Control Client - " + version);
        primaryStage.setScene(new Scene(root));
        primaryStage.show();

        // The minimum window size is applied after the stage is shown and holds for later resizes.
        primaryStage.setMinWidth(1280.0);
        primaryStage.setMinHeight(800.0);

        System.out.println("[APP] Started");
    }

    /**
     * Execute cleanup tasks.
     */
    @Override
    public void stop() {

        System.out.println("[APP] Cleanup");

        // Runs when the JavaFX application shuts down, after the last window closes or
        // Platform.exit().
        ModelManagerBase.close();

        System.out.println("[APP] Closed");
    }

    /**
     * Returns null if called before start() has run.
     */
    public static Main getInstance() {

        return instance;
    }

    /**
     * Java Application Entry Point
     * Initializes the JavaFX runtime and initiates the application lifecycle.
     * @param args command-line args
     */
    public static void main(String args[]) {
        Main.launch(args);
    }
}
