package com.lanreren.llm;

import com.lanreren.llm.impl.LlmFactoryImpl;

import org.jspecify.annotations.NullMarked;

/**
 * Users choice for what type of LLM support is allowed in the application.
 */
@NullMarked
public enum LlmSelection {

    // no LLM support at all
    NONE,

    // LLM semantic support using embeddings, like neighbours of requirements
    SEMANTIC,

    // generative support with the smaller built-in model
    GENERATIVE_LOW,

    // generative support with the larger built-in model (may run on GPU as well)
    GENERATIVE_HIGH;
    
    /**
     * A model needs 25% more memory than its measured size.
     */
    public static final double MEMORY_OVERHEAD_FACTOR = 1.25d;
    public static final double USABLE_RAM_RATIO = 0.75d;
    public static final double HIGH_VRAM_RATIO = 1.0 / 3.0;

    /**
     * Selects the strongest built-in text model that fits the detected machine.
     *
     * @return the most capable built-in text selection that fits the machine
     */
    public static LlmSelection bestModel() {
        return LlmFactoryImpl.INSTANCE.bestModel();
    }

    /**
     * Selects the strongest model configuration from measured resource values.
     *
     * @param pLowModelBytes model and loading memory for the portable model
     * @param pHighModelBytes model plus KV cache memory for the fixed full-offload profile
     * @param pPhysicalRamBytes physical system memory
     * @param pDedicatedVramBytes dedicated GPU memory, or zero if unavailable
     * @param pDedicatedGpu whether Vulkan reports a non-integrated physical GPU
     * @param pVulkanAvailable whether Vulkan can create a device
     * @return the strongest model that fits the hardware
     */
    public static LlmSelection bestModel(long pLowModelBytes, long pHighModelBytes,
            long pPhysicalRamBytes, long pDedicatedVramBytes,
            boolean pDedicatedGpu, boolean pVulkanAvailable) {
        // With 16 GiB RAM, 12 GiB is usable; a 4 GiB low model needs 5 GiB, an 8 GiB high model 10
        // GiB and then about 3.3 GiB dedicated VRAM.
        double usableRam = pPhysicalRamBytes * USABLE_RAM_RATIO;
        boolean lowFits = pLowModelBytes * MEMORY_OVERHEAD_FACTOR <= usableRam;
        if (!lowFits) {
            // NONE also turns off semantic support, since isSemanticEnabled is false for it.
            return NONE;
        }

        boolean highFits = pHighModelBytes * MEMORY_OVERHEAD_FACTOR <= usableRam;
        if (!highFits) {
            return GENERATIVE_LOW;
        }

        // Only a third of the padded high model must fit in VRAM, the rest staying in system RAM
        // with the hybrid backend.
        boolean enoughVram = pDedicatedVramBytes >= pHighModelBytes
                * MEMORY_OVERHEAD_FACTOR * HIGH_VRAM_RATIO;
        // GENERATIVE_HIGH also requires the RAM check above, however much VRAM there is.
        return pDedicatedGpu && pVulkanAvailable && enoughVram
                ? GENERATIVE_HIGH
                : GENERATIVE_LOW;
    }


    public boolean isSemanticEnabled() {
        return this != NONE;
    }
    
    public static boolean isSemanticEnabled(String pEnumName) {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
        return valueOf(pEnumName).isSemanticEnabled();
    }
    
    public boolean isGenerativeEnabled() {
        return this == GENERATIVE_LOW || this == GENERATIVE_HIGH;
    }
}
