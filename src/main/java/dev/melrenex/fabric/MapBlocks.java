package dev.melrenex.fabric;

import net.minecraft.class_2246;
import net.minecraft.class_2680;

final class MapBlocks {
    private MapBlocks(){}

    static boolean isIgnoredBlock(class_2680 state) {
        // Air plus three specific blocks are ignored for mapping.
        return state.method_26215() || state.method_27852(class_2246.field_31037) || state.method_27852(class_2246.field_10499) || state.method_27852(class_2246.field_10369);
    }

    static boolean isMappableBlock(class_2680 state) {
        // An ignored block still counts as mappable when it holds a fluid.
        return !isIgnoredBlock(state) || !state.method_26227().method_15769();
    }
}
