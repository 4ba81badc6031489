/*
 * Pins the arithmetic of EVector and the language rules of Prompt with small values that can be
 * checked by hand. The vector test covers normalizing, the rule that the instance cosine needs
 * both sides normalized, and the static cosine that accepts any vectors and gives 0 for a zero
 * vector. Weighted averages and centroids get their own test. Prompts must show that plain text
 * ignores the locale, that a translated prompt needs an explicit, known locale, and that toString
 * is refused.
 */
package com.lanreren.llm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VectorAndPromptTest {

  @Test
  void normalizesAndComparesVectors() {
    // (3,4) has length 5, so normalizing gives (0.6,0.8).
    var unit = EVector.of(new float[] { 3, 4 }).normalize();
    assertTrue(unit.isNormalized());
    assertArrayEquals(new float[] { 0.6f, 0.8f }, unit.flt(), 1e-6f);
    // A zero vector cannot be scaled to length 1, so it stays unnormalized.
    var zero = EVector.of(new float[] { 0, 0 }).normalize();
    assertFalse(zero.isNormalized());

    var other = EVector.of(new float[] { 1, 0 });
    // The instance method rejects an unnormalized argument; once (1,0) is normalized, the dot
    // product with (0.6,0.8) is 0.6.
    assertThrows(IllegalStateException.class, () -> unit.cosineSimilarity(other));
    assertEquals(0.6, unit.cosineSimilarity(other.normalize()), 1e-6);
    // (2,0) and (1,0) point the same way, giving 1 without normalizing first; a zero vector gives
    // 0.
    assertEquals(1.0, EVector.cosineSimilarity(EVector.of(new float[] { 2, 0 }), other), 1e-6);
    assertEquals(0.0, EVector.cosineSimilarity(zero, other), 1e-6);
  }

  @Test
  void averagesVectors() {
    // Weights 1 and 3 give (1,3), whose length is sqrt(10), hence (1/sqrt(10), 3/sqrt(10)).
    var average = EVector.normalizedWeightedAverage(List.of(new float[] { 1, 0 }, new float[] { 0, 1 }), new int[] { 1, 3 });
    assertArrayEquals(new float[] { (float)(1 / Math.sqrt(10)), (float)(3 / Math.sqrt(10)) }, average, 1e-6f);
    // Rejected: more weights than vectors, vectors of different lengths, and a zero weight.
    assertThrows(IllegalArgumentException.class,
      () -> EVector.normalizedWeightedAverage(List.of(new float[] { 1, 0 }), new int[] { 1, 1 }));
    assertThrows(IllegalArgumentException.class,
      () -> EVector.normalizedWeightedAverage(List.of(new float[] { 1, 0 }, new float[] { 1 }), new int[] { 1, 1 }));
    assertThrows(IllegalArgumentException.class,
      () -> EVector.normalizedWeightedAverage(List.of(new float[] { 1, 0 }), new int[] { 0 }));

    // (2,0) and (0,5) count as (1,0) and (0,1); their mean (0.5,0.5) normalizes to sqrt(0.5) in
    // each coordinate.
    var centroid = EVector.normalizedCentroid(List.of(EVector.of(new float[] { 2, 0 }), EVector.of(new float[] { 0, 5 })));
    assertTrue(centroid.isNormalized());
    assertArrayEquals(new float[] { (float)Math.sqrt(0.5), (float)Math.sqrt(0.5) }, centroid.flt(), 1e-6f);
  }

  @Test
  void promptsNeedAnExplicitLanguageWhenTranslated() {
    var neutral = Prompt.of("Stop.");
    assertEquals("Stop.", neutral.getText());
    assertEquals("Stop.", neutral.getText(Locale.GERMAN));

    var translated = Prompt.of(Map.of(Locale.ENGLISH, "Stop.", Locale.GERMAN, "Halt."));
    assertEquals("Halt.", translated.getText(Locale.GERMAN));
    // Without a locale a translated prompt throws, and French is missing from its map.
    assertThrows(IllegalStateException.class, translated::getText);
    assertThrows(IllegalArgumentException.class, () -> translated.getText(Locale.FRENCH));
    assertThrows(IllegalArgumentException.class, () -> Prompt.of(Map.of()));
    // toString throws, so text has to come through getText.
    assertThrows(UnsupportedOperationException.class, neutral::toString);
  }
}
