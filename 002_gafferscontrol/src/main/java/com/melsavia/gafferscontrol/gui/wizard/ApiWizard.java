/*
 * Runs the two repository transfer dialogs as two-page ControlsFX wizards built in code. The first
 * page gathers input, and advancing from it starts a download or upload task on a new thread. The
 * wizard then moves to a progress page, whose bar and label are bound to that task. The progress
 * page blocks any further advance. Both wizards share the single ApiConnection given to the
 * constructor.
 */
package com.melsavia.gafferscontrol.gui.wizard;

import com.melsavia.gafferscontrol.repository.RepoDownloadTask;
import com.melsavia.gafferscontrol.repository.RepoModelType;
import com.melsavia.gafferscontrol.repository.RepoUploadTask;
import com.melsavia.gafferscontrol.tools.ApiConnection;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.controlsfx.dialog.Wizard;
import org.controlsfx.dialog.WizardPane;

public class ApiWizard {
    private ApiConnection apiConnection;

    public ApiWizard(ApiConnection apiConnection) {
        this.apiConnection = apiConnection;
    }

    /**
     * The type box starts on the given modelType, but the user may pick any RepoModelType before
     * continuing.
     */
    public void showDownloadWizard(RepoModelType modelType) {
        WizardPane selectPage = new WizardPane();
        ComboBox<RepoModelType> modelSelect = new ComboBox<>();
        TextField hashField = new TextField();

        WizardPane progressPane = new WizardPane();
        ProgressBar progressBar = new ProgressBar();
        Label statusLabel = new Label("Downloading...");

        // Setup Select page

        VBox selectPageRoot = new VBox();
        Label modelLabel = new Label("Type");
        modelSelect.getItems().setAll(RepoModelType.values());
        modelSelect.getSelectionModel().select(modelType);
        Label hashLabel = new Label("Hash");
        selectPageRoot.setFillWidth(true);
        selectPageRoot.getChildren().addAll(modelLabel, modelSelect, hashLabel, hashField);
        selectPage.setContent(selectPageRoot);

        // Setup Progress page

        VBox progressPageRoot = new VBox();
        progressPageRoot.setFillWidth(true);
        progressPageRoot.getChildren().addAll(progressBar, statusLabel);
        progressPane.setContent(progressPageRoot);

        // Setup Wizard

        org.controlsfx.dialog.Wizard wizard = new org.controlsfx.dialog.Wizard();
        wizard.setTitle("Download Wizard");

        // This custom flow starts the download as a side effect of advancing, so the task begins
        // only after the user presses Next on the select page.
        Wizard.Flow branchingFlow = new Wizard.Flow() {
            @Override
            public Optional<WizardPane> advance(WizardPane currentPage) {
                return Optional.of(getNext(currentPage));
            }

            @Override
            public boolean canAdvance(WizardPane currentPage) {
                // Once the progress page is showing, it cannot advance; the user can only wait or
                // close the dialog.
                if (currentPage == progressPane) {
                    return false;
                } else {
                    return true;
                }
            }

            private WizardPane getNext(WizardPane currentPage) {
                if (currentPage == selectPage) {
                    // With no type chosen or an empty hash, advancing returns the same page, so
                    // the wizard stays on the select page and starts no task.
                    if (modelSelect.getValue() == null || hashField.getText().isEmpty()) {
                        return currentPage;
                    }
                    // Downloads exactly one model, identified by the single hash typed in.
                    RepoDownloadTask downloadTask = new RepoDownloadTask(apiConnection, modelSelect.getValue(), Collections.singletonList(hashField.getText()));
                    statusLabel.textProperty().bind(downloadTask.messageProperty());
                    // The bar is forced to 1.0 once the task is done, so it fills up after
                    // success, failure or cancellation alike. The binding also watches the state
                    // property so that it recomputes when the task ends, not only when its
                    // progress changes.
                    progressBar.progressProperty().bind(Bindings.createDoubleBinding(
                            () -> downloadTask.isDone() ? 1.0 : downloadTask.getProgress(),
                            downloadTask.progressProperty(), downloadTask.stateProperty()
                    ));
                    // The task runs off the JavaFX thread, so the modal wizard stays responsive;
                    // its message and progress reach the UI only through the bindings above.
                    new Thread(downloadTask).start();
                    return progressPane;
                } else {
                    // Any page other than the select page leads back to it.
                    return selectPage;
                }
            }
        };
        wizard.setFlow(branchingFlow);
        wizard.showAndWait();
    }

    /**
     * Mirrors showDownloadWizard, except that the first page only asks whether the upload is
     * public. The model type and hashes come from the caller and are not checked here.
     */
    public void showUploadWizard(RepoModelType modelType, List<String> hashes) {
        WizardPane selectPage = new WizardPane();
        CheckBox publicCheckbox = new CheckBox("Make available to others");

        WizardPane progressPane = new WizardPane();
        ProgressBar progressBar = new ProgressBar();
        Label statusLabel = new Label("Uploading...");

        // Setup Select page

        VBox selectPageRoot = new VBox();
        // Uploads are public unless the user clears this box.
        publicCheckbox.setSelected(true);
        selectPageRoot.setFillWidth(true);
        selectPageRoot.getChildren().addAll(publicCheckbox);
        selectPage.setContent(selectPageRoot);

        // Setup Progress page

        VBox progressPageRoot = new VBox();
        progressPageRoot.setFillWidth(true);
        progressPageRoot.getChildren().addAll(progressBar, statusLabel);
        progressPane.setContent(progressPageRoot);

        // Setup Wizard

        org.controlsfx.dialog.Wizard wizard = new org.controlsfx.dialog.Wizard();
        wizard.setTitle("Upload Wizard");

        Wizard.Flow branchingFlow = new Wizard.Flow() {
            @Override
            public Optional<WizardPane> advance(WizardPane currentPage) {
                return Optional.of(getNext(currentPage));
            }

            @Override
            public boolean canAdvance(WizardPane currentPage) {
                if (currentPage == progressPane) {
                    return false;
                } else {
                    return true;
                }
            }

            private WizardPane getNext(WizardPane currentPage) {
                if (currentPage == selectPage) {
                    // The checkbox is read when Next is pressed, so its state at that moment
                    // decides the upload's visibility.
                    RepoUploadTask uploadTask = new RepoUploadTask(apiConnection, modelType, hashes, publicCheckbox.isSelected());
                    statusLabel.textProperty().bind(uploadTask.messageProperty());
                    progressBar.progressProperty().bind(Bindings.createDoubleBinding(
                            () -> uploadTask.isDone() ? 1.0 : uploadTask.getProgress(),
                            uploadTask.progressProperty(), uploadTask.stateProperty()
                    ));
                    // Each advance from the select page starts a new thread and a new task.
                    new Thread(uploadTask).start();
                    return progressPane;
                } else {
                    return selectPage;
                }
            }
        };
        wizard.setFlow(branchingFlow);
        wizard.showAndWait();
    }
}
