/*
 * Runs a configured list of sequence steps and services as one call on a parameter array, and
 * hands all of the work to a strategy chosen once at construction. The choice depends on the
 * system logger's log mode at that moment: DEBUG selects the timing-and-logging strategy, and any
 * other mode selects the plain one. A later change of log mode does not switch the strategy of an
 * existing instance.
 */
package com.misaria.impl.service.sequencer;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.service.sequencer.strategy.MisaRiaMultiParamsServiceSequencerStrategy;
import com.misaria.impl.service.sequencer.strategy.impl.MisaRiaDebugMultiParamsServiceSequencerStrategyImpl;
import com.misaria.impl.service.sequencer.strategy.impl.MisaRiaDefaultMultiParamsServiceSequencerStrategyImpl;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.service.access.annotation.MisaRiaServiceAccessMode;
import com.misaria.interfaces.service.access.enums.MisaRiaServiceAccessModeEnum;
import com.misaria.interfaces.service.sequencer.MisaRiaMultiParamsServiceSequencer;

import java.util.List;

@MisaRiaServiceAccessMode(mode = MisaRiaServiceAccessModeEnum.PUBLIC)
public class MisaRiaMultiParamsNamedMethodWithParamArraySequencerImpl implements MisaRiaMultiParamsServiceSequencer {

    private List sequence;
    private MisaRiaMultiParamsServiceSequencerStrategy misaRiaMultiParamsServiceSequencerStrategy;

    public MisaRiaMultiParamsNamedMethodWithParamArraySequencerImpl(List sequence) {
        this.sequence = sequence;
        // Both strategies check the list themselves and throw IllegalArgumentException on a null
        // or empty one, so such a list also makes this constructor fail.
        MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaMultiParamsServiceSequencerStrategy = new MisaRiaDebugMultiParamsServiceSequencerStrategyImpl(sequence);
        } else {
            misaRiaMultiParamsServiceSequencerStrategy = new MisaRiaDefaultMultiParamsServiceSequencerStrategyImpl(sequence);
        }
    }

    @Override
    public Object doSequence(Object[] paramsArray) throws Throwable {
        // The array is passed through unchanged; the result, its unwrapping and any exception all
        // come from the chosen strategy.
        return misaRiaMultiParamsServiceSequencerStrategy.doSequence(paramsArray);
    }

}
