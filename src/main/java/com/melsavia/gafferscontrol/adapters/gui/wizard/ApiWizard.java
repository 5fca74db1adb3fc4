/*
 * Shows ControlsFX wizards that download or upload repository models through an ApiConnection.
 * Each wizard has a settings page and a progress page. Its Flow starts a RepoDownloadTask or
 * RepoUploadTask on a new thread when the user advances from the settings page, then binds the
 * progress bar and label to that task. The progress page cannot be advanced past, so it is the
 * last step. Both methods block until the wizard closes.
 */
package com.melsavia.gafferscontrol.adapters.gui.wizard;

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
     * modelType only preselects the combo box. The user may pick another type, and must enter a
     * hash before the flow leaves the first page.
     */
    public void showDownloadWizard(RepoModelType modelType) {

        WizardPane selectPage = new WizardPane();
        ComboBox<RepoModelType> modelSelect = new ComboBox<>();
        TextField hashField = new TextField();

        WizardPane progressPane = new WizardPane();
        ProgressBar progressBar = new ProgressBar();
        Label statusLabel = new Label("Downloading...");

        VBox selectPageRoot = new VBox();

        Label modelLabel = new Label("Type");

        modelSelect.getItems().setAll(RepoModelType.values());
        modelSelect.getSelectionModel().select(modelType);

        Label hashLabel = new Label("Hash");


        selectPageRoot.setFillWidth(true);
        selectPageRoot.getChildren().addAll(modelLabel, modelSelect, hashLabel, hashField);

        selectPage.setContent(selectPageRoot);


        VBox progressPageRoot = new VBox();

        progressPageRoot.setFillWidth(true);
        progressPageRoot.getChildren().addAll(progressBar, statusLabel);

        progressPane.setContent(progressPageRoot);

        Wizard wizard = new Wizard();
        wizard.setTitle("Download Wizard");

        // --- create wizard flow
        Wizard.Flow branchingFlow = new Wizard.Flow() {
            @Override
            public Optional<WizardPane> advance(WizardPane currentPage) {
                return Optional.of(getNext(currentPage));
            }

            @Override
            public boolean canAdvance(WizardPane currentPage) {
                // Returning false on the progress page makes it the final page of the flow.
                return currentPage != progressPane;
            }

            private WizardPane getNext(WizardPane currentPage) {
                if (currentPage == selectPage) {
                    // Both a model type and non-empty hash text are required. With an empty hash
                    // field the same page comes back, so advancing leaves the user where they are.
                    if (modelSelect.getValue() != null && !hashField.getText().isEmpty()) {
                        // The typed text is sent as a one-element hash list.
                        RepoDownloadTask downloadTask = new RepoDownloadTask(apiConnection, modelSelect.getValue(),
                                Collections.singletonList(hashField.getText()), false);

                        statusLabel.textProperty().bind(downloadTask.messageProperty());
                        // Until completion the bar follows the task's progress, which a JavaFX
                        // Task reports as -1 (indeterminate) before its first update. Once the
                        // task is done by success, failure or cancellation, the bar shows 1.0.
                        // Listing stateProperty makes the binding recompute on that state change
                        // even when progress itself does not change.
                        progressBar.progressProperty().bind(Bindings.createDoubleBinding(
                                () -> downloadTask.isDone() ? 1.0 : downloadTask.getProgress(),
                                downloadTask.progressProperty(), downloadTask.stateProperty()));
                        // The task runs on its own thread, so the wizard stays responsive while it
                        // works.
                        new Thread(downloadTask).start();
                        return progressPane;
                    }
                    return currentPage;
                } else {
                    // Any page other than the settings page maps back to it.
                    return selectPage;
                }
            }
        };

        wizard.setFlow(branchingFlow);
        wizard.showAndWait();
    }

    /**
     * modelType and hashes are fixed by the caller. The only choice on the page is whether the
     * upload is public, which starts checked.
     */
    public void showUploadWizard(RepoModelType modelType, List<String> hashes) {



        WizardPane selectPage = new WizardPane();
        CheckBox publicCheckbox = new CheckBox("Make available to others");

        WizardPane progressPane = new WizardPane();
        ProgressBar progressBar = new ProgressBar();
        Label statusLabel = new Label("Uploading...");

        VBox selectPageRoot = new VBox();
        publicCheckbox.setSelected(true);

        selectPageRoot.setFillWidth(true);
        selectPageRoot.getChildren().addAll(publicCheckbox);

        selectPage.setContent(selectPageRoot);


        VBox progressPageRoot = new VBox();

        progressPageRoot.setFillWidth(true);
        progressPageRoot.getChildren().addAll(progressBar, statusLabel);

        progressPane.setContent(progressPageRoot);

        Wizard wizard = new Wizard();
        wizard.setTitle("Upload Wizard");

        // --- create wizard flow
        Wizard.Flow branchingFlow = new Wizard.Flow() {
            @Override
            public Optional<WizardPane> advance(WizardPane currentPage) {
                return Optional.of(getNext(currentPage));
            }

            @Override
            public boolean canAdvance(WizardPane currentPage) {
                return currentPage != progressPane;
            }

            private WizardPane getNext(WizardPane currentPage) {
                if (currentPage == selectPage) {
                    // Unlike the download flow there is no input check. Advancing from the
                    // settings page always starts an upload with the checkbox's current state.
                    RepoUploadTask uploadTask = new RepoUploadTask(apiConnection, modelType, hashes, publicCheckbox.isSelected());
                    statusLabel.textProperty().bind(uploadTask.messageProperty());
                    // This is the same binding as in the download flow: task progress until done,
                    // then 1.0.
                    progressBar.progressProperty().bind(Bindings.createDoubleBinding(
                            () -> uploadTask.isDone() ? 1.0 : uploadTask.getProgress(),
                            uploadTask.progressProperty(), uploadTask.stateProperty()));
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
