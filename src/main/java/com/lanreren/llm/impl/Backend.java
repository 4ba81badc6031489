package com.lanreren.llm.impl;

import org.jspecify.annotations.NullMarked;

/** Backend chosen for `llama-server`. */
@NullMarked
public enum Backend {
  /**
   * Both values use the same executable; only VULKAN gets a device probe.
   */
  CPU,
  VULKAN
}
