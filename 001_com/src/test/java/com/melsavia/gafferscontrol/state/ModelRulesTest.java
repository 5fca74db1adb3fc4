package com.melsavia.gafferscontrol.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melsavia.gafferscontrol.helpers.Validator;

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
        assertEquals("static-128", channel.getTable().getName());
    }

    @Test
    void arrayMaxTellsThatThereAreTooManyItems() {
        Validator validator = new Validator();
        validator.arrayMax("fixture list", new Object[3], 2);
        assertEquals(List.of("The fixture list may not have more than 2 items."), validator.getErrors());
    }
}
