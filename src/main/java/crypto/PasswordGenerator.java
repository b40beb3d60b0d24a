/*
 * Builds random passwords from whichever of four character sets are switched on with the fluent
 * with* setters: lowercase, uppercase, symbols and the custom set passed to the constructor.
 * generate picks one of the enabled sets at random for each position, then a random character from
 * that set. generateUnique calls generate(1) repeatedly and keeps only characters not used yet.
 */
package crypto;

import app.coordinate.CharValue;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class PasswordGenerator {

	/**
	 * generates a password of the given length in which no character repeats; a length beyond
	 * the count of distinct characters available throws IllegalArgumentException
	 */
	public String generateUnique (int length) {
		String answer = "";
		// The count spans all enabled sets, so a character that appears in both the custom and
		// symbol sets counts once.
		long distinct = ((useLowercase ? lowercaseChars : "") + (useUppercase ? uppercaseChars : "")
				+ (useCustom ? customChars : "") + (useSymbols ? symbolChars : "")).chars().distinct().count();
		if (length > distinct)
			throw new IllegalArgumentException("only " + distinct + " distinct characters");

		// Draws until there are length distinct characters; the check above makes sure that is
		// possible.
		while (answer.length() < length) {
			String single = generate(1);
			if (!answer.contains(single)) {
				answer = answer + single;
			}
		}
		return answer;
    }

	/**
	 * generates a random password
	 * @param length is the length of the password desired
	 */
	public String generate (int length) {
		// Zero or negative length gives an empty string; with no set enabled, nextInt(0) below
		// throws IllegalArgumentException.
		if (length <= 0) return "";
		final StringBuilder password = new StringBuilder(length);
		final Random random = new SecureRandom();
		
        List<CharValue> lowercase = new ArrayList<>();
        for (int i = 0; i < 26; i++) lowercase.add(new CharValue("abcdefghijklmnopqrstuvwxyz".charAt(1)));

		List<String> list = new ArrayList<>();
		if (this.useLowercase)
			list.add(this.lowercaseChars);
		if (this.useUppercase)
			list.add(this.uppercaseChars);
		if (this.useCustom)
			list.add(this.customChars);
		if (this.useSymbols)
			list.add(this.symbolChars);
		
		String charset;
		int index;
		while (password.length() < length)			
		{
			// The set is chosen uniformly before the character, so each character of a small set
			// is more likely than one of a large set.
			index = random.nextInt(list.size());
			charset = list.get(index);
			// Dropping duplicates within the set gives each distinct character an equal chance
			// after the shuffle.
			Vector<String> vector = new Vector<String>();
			for (int i = 0; i < charset.length(); i++) {
				String one = String.valueOf(charset.charAt(i));
				if (vector.contains(one)) continue;
				vector.add(one);
			}
//			choose a random character from a random list
			Collections.shuffle(vector, random);
			String single = vector.elementAt(0);
			// If the chosen set has at least length distinct characters, a repeat is skipped and
			// the loop draws again; otherwise repeats are kept.
			if (length <= vector.size()) {
				if (password.indexOf(single) == -1) {
					password.append(single);
				}
			}
			else {
				password.append(single);
			}
		}
		return new String(password);
	}

	public PasswordGenerator withCustom(boolean value)  {
		this.useCustom = value;
		return this;
	}
	
	public PasswordGenerator withLowercase(boolean value) {
		this.useLowercase = value;
		return this;
	}
	
	public PasswordGenerator withSymbols(boolean value) {
		this.useSymbols = value;
		return this;
	}
	
	public PasswordGenerator withUppercase(boolean value) {
		this.useUppercase = value;
		return this;
	}
	
	/**
	 * Every use flag starts false, so at least one with* call is needed before generate.
	 */
	public PasswordGenerator(String customChars) {
		this.customChars = customChars;
	}
	
	public final String customChars;
	public boolean useCustom;
	public boolean useLowercase;
	public boolean useSymbols;
	public boolean useUppercase;
	
	public final String lowercaseChars = "abcdefghijklmnopqrstuvwxyz";
	public final String uppercaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public final String symbolChars    = "'!\"$%&()*+,-./:;<=>?@\\[]^_{|}~";
}
