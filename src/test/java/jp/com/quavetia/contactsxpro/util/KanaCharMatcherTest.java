/*
 * Checks KanaCharMatcher.matches, always with null as its first argument: a kana matches only the
 * head of its row (う under あ, not あ under う), a Latin letter matches only itself, and a digit or
 * kanji matches no head.
 */
package jp.com.quavetia.contactsxpro.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KanaCharMatcherTest {

	@Test
	public void kanaFallsUnderTheHeadOfItsRowOnly() {
		assertTrue(KanaCharMatcher.matches(null, 'う', 'あ'));
		assertTrue(KanaCharMatcher.matches(null, 'か', 'か'));
		assertFalse(KanaCharMatcher.matches(null, 'く', 'あ'));
		assertFalse(KanaCharMatcher.matches(null, 'あ', 'う'));
	}

	@Test
	public void latinLetterFallsUnderTheSameLetterOnly() {
		assertTrue(KanaCharMatcher.matches(null, 'B', 'B'));
		assertFalse(KanaCharMatcher.matches(null, 'B', 'A'));
	}

	@Test
	public void otherCharacterFallsUnderNoKanaOrLatinHead() {
		assertFalse(KanaCharMatcher.matches(null, '1', 'あ'));
		assertFalse(KanaCharMatcher.matches(null, '1', 'A'));
		assertFalse(KanaCharMatcher.matches(null, '漢', 'か'));
	}
}
