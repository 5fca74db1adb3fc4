/*
 * Unit tests for model rules: a constant channel keeps its value and names its table after it,
 * Validator.arrayMax records a message when an array holds more items than the limit, and equal
 * fixture and library models and entities count as one entry in a HashSet.
 */
package com.melsavia.gafferscontrol.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melsavia.gafferscontrol.application.fixture.entity.FixtureEntity;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveChannelCommand;
import com.melsavia.gafferscontrol.application.fixture.usecase.save.SaveFixtureCommand;
import com.melsavia.gafferscontrol.application.library.entity.LibraryEntity;
import com.melsavia.gafferscontrol.application.library.usecase.save.SaveLibraryCommand;
import com.melsavia.gafferscontrol.application.userconfiguration.model.DeviceVersion;
import com.melsavia.gafferscontrol.helpers.Validator;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of the models that the editors and the use cases rely on.
 */
class ModelRulesTest {

    @Test
    void constantChannelHoldsItsValue() {
        ChannelModel channel = ChannelModel.CreateConstantValueChannel(8, false, 128);
        assertEquals(128, channel.getConstantValue());
        // The test expects the table name to be built from the constant, so a value of 128 gives
        // "static-128".
        assertEquals("static-128", channel.getTable().getName());
    }

    @Test
    void arrayMaxTellsThatThereAreTooManyItems() {
        Validator validator = new Validator();
        // Three slots against a maximum of 2 breaks the limit; the slots are all null, so the test
        // checks only the array's length.
        validator.arrayMax("fixture list", new Object[3], 2);
        assertEquals(List.of("The fixture list may not have more than 2 items."), validator.getErrors());
    }

    @Test
    void equalFixturesAndLibrariesAreOneInAHashSet() {
        SaveFixtureCommand par = new SaveFixtureCommand("Par", "Acme", 1, "", new SaveChannelCommand[8]);
        SaveLibraryCommand rig = new SaveLibraryCommand("Rig", List.of(par), null, null);
        TableValidationConfiguration tableValidation = new TableValidationConfiguration(DeviceVersion.V1.getNumberOfStepsPerFader());
        LibraryModel first = new LibraryModel("Rig");
        LibraryModel second = new LibraryModel("Rig");
        // Both libraries have updateHash called in the same way before they are hashed, so they
        // enter the set in matching states.
        first.updateHash();
        second.updateHash();

        // A HashSet keeps one of two elements only when equals holds and hashCode matches, so each
        // size of 1 checks both.
        assertEquals(1, new HashSet<>(List.of(new FixtureModel(8), new FixtureModel(8))).size());
        assertEquals(1, new HashSet<>(List.of(first, second)).size());
        // The same command, device version and table validation build both entities, so the set
        // can merge them only by their content, not by identity.
        assertEquals(1, new HashSet<>(List.of(new FixtureEntity(par, DeviceVersion.V1, tableValidation),
                new FixtureEntity(par, DeviceVersion.V1, tableValidation))).size());
        assertEquals(1, new HashSet<>(List.of(new LibraryEntity(rig, DeviceVersion.V1),
                new LibraryEntity(rig, DeviceVersion.V1))).size());
    }
}
