/*
 * Keeps the PIN and a list of cards in one private preferences file, which the singleton opens
 * once and reuses. setPin writes two random salts, a PBKDF2 hash of the PIN under one, and an
 * empty card list. That list is encrypted with AES-GCM under a key derived from the PIN and the
 * other salt. Each card operation derives the key again from the PIN it is given, decrypts the
 * whole list as JSON, changes it and encrypts it again. The wrong-attempt count sits in the same
 * file, so clearing the file also resets the count.
 */
package com.talrono.android.api.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.talrono.android.api.data.BaseData;
import com.talrono.android.api.data.CardDetails;
import com.talrono.android.api.exception.PinDestroyedException;
import com.talrono.android.api.exception.PinEmptyException;
import com.talrono.android.api.exception.PinWrongException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PIN and the saved cards. Cards are kept encrypted under a key derived from the PIN; the PIN
 * itself only as a salted hash. Too many wrong PINs wipe everything.
 */
public class CardAction {
	/**
	 * Counts wrong PINs in a row: the first wrong PIN stores 1 with 2 left, the second stores 2
	 * with 1 left, and the third reaches 3 and wipes the store.
	 */
	public static final int MAX_PIN_ATTEMPTS = 3;

	private static final String PREFS = "TalroNoSecure";
	private static final String PIN_HASH = "pinHash";
	private static final String PIN_SALT = "pinSalt";
	private static final String KEY_SALT = "keySalt";
	private static final String ATTEMPTS = "attempts";
	private static final String CARDS = "cards";
	private static final String DEFAULT_CARD = "defaultCard";

	private static CardAction instance;

	/**
	 * Cached store handle; prefs() fills it from whichever Context arrives first, and
	 * resetSecurePrefs makes the next call open it again.
	 */
	private SharedPreferences securePrefs;

	public static synchronized CardAction getInstance() {
		if (instance == null) instance = new CardAction();
		return instance;
	}

	/**
	 * Drops the store handle, so that the next call reads the store afresh.
	 */
	public synchronized void resetSecurePrefs() {
		securePrefs = null;
	}

	private synchronized SharedPreferences prefs(Context ctx) {
		if (securePrefs == null) securePrefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return securePrefs;
	}

	public boolean hasPin(Context ctx) {
		return prefs(ctx).contains(PIN_HASH);
	}

	/**
	 * A right PIN resets the count of wrong ones; the last allowed wrong one wipes the store.
	 */
	public synchronized void checkPin(Context ctx, CharSequence pin) throws PinWrongException, PinEmptyException, PinDestroyedException {
		if (BaseData.isBlank(pin)) throw new PinEmptyException();
		SharedPreferences prefs = prefs(ctx);
		String salt = prefs.getString(PIN_SALT, "");
		if (hash(pin.toString(), salt).equals(prefs.getString(PIN_HASH, null))) {
			// A match sets the count back to zero, so only wrong PINs in a row lead to the wipe.
			prefs.edit().putInt(ATTEMPTS, 0).commit();
			return;
		}
		int attempts = prefs.getInt(ATTEMPTS, 0) + 1;
		if (attempts >= MAX_PIN_ATTEMPTS) {
			// The wipe clears the whole file, the counter included, so afterwards hasPin is false
			// and the next setPin starts from nothing.
			removeAllEncryptedData(ctx);
			throw new PinDestroyedException(attempts);
		}
		prefs.edit().putInt(ATTEMPTS, attempts).commit();
		throw new PinWrongException("Wrong PIN", attempts, MAX_PIN_ATTEMPTS - attempts);
	}

	/**
	 * Starts a fresh store under the new PIN: cards saved under an old PIN are gone.
	 */
	public synchronized void setPin(Context ctx, CharSequence pin) throws GeneralSecurityException {
		// Clearing first drops the old cards, counter and default card. Their key came from the
		// old PIN and salt, and a new key salt is written below.
		removeAllEncryptedData(ctx);
		String pinSalt = newSalt();
		prefs(ctx).edit()
				.putString(PIN_SALT, pinSalt)
				.putString(PIN_HASH, hash(pin.toString(), pinSalt))
				.putString(KEY_SALT, newSalt())
				.commit();
		// An encrypted empty list makes a later wrong PIN fail decryption, instead of reading as
		// no stored cards at all.
		writeCards(ctx, pin.toString(), new ArrayList<CardDetails>());
	}

	/**
	 * Stores the card, replacing one with the same last four; the first card becomes the default.
	 */
	public synchronized void saveCard(Context ctx, CardDetails card, String pin) throws PinWrongException, PinEmptyException, PinDestroyedException, GeneralSecurityException {
		// The PIN is checked before decrypting, so a wrong one counts toward the wipe here, unlike
		// in listCards, getCard and deleteCard.
		checkPin(ctx, pin);
		List<CardDetails> cards = readCards(ctx, pin);
		// Keeps at most one card per last four: a card whose last four matches a saved one
		// replaces it.
		removeByLastFour(cards, card.getCardLastFour());
		cards.add(card);
		writeCards(ctx, pin, cards);
		// Only the first card saved while no default is set becomes the default; later cards leave
		// it alone.
		if (getDefaultCardLast4(ctx) == null) setDefaultCardLast4(ctx, card.getCardLastFour());
	}

	/**
	 * A PIN that can't decrypt the cards is answered as a wrong PIN; the count of wrong ones stays.
	 */
	public void listCards(Context ctx, String pin, Callback<List<CardDetails>> callback) {
		// Runs on the caller's thread; only the callback's hooks move to the main thread.
		try {
			callback.succeed(readCards(ctx, pin));
		} catch (AEADBadTagException e) {
			// Reports the stored count unchanged: with 1 recorded, the error says 1 attempt made
			// and 2 left.
			int attempts = prefs(ctx).getInt(ATTEMPTS, 0);
			callback.error(new PinWrongException("Wrong PIN", attempts, MAX_PIN_ATTEMPTS - attempts));
		} catch (Exception e) {
			callback.error(e);
		}
	}

	public CardDetails getCard(Context ctx, String last4, String pin) throws GeneralSecurityException {
		// Decrypts the whole list on every call; null when no saved card has those last four.
		for (CardDetails card : readCards(ctx, pin)) {
			if (card.getCardLastFour().equals(last4)) return card;
		}
		return null;
	}

	public CardDetails getDefaultCard(Context ctx, String pin) throws GeneralSecurityException {
		String last4 = getDefaultCardLast4(ctx);
		return last4 == null ? null : getCard(ctx, last4, pin);
	}

	public synchronized void deleteCard(Context ctx, String last4, String pin) {
		try {
			List<CardDetails> cards = readCards(ctx, pin);
			removeByLastFour(cards, last4);
			writeCards(ctx, pin, cards);
		} catch (GeneralSecurityException e) {
			// A failed decryption is rethrown unchecked, so the list and the default card stay as
			// they were.
			throw new IllegalStateException("The saved cards cannot be read with this PIN", e);
		}
		// If the deleted card was the default, the default is cleared rather than moved to another
		// card.
		if (last4.equals(getDefaultCardLast4(ctx))) setDefaultCardLast4(ctx, null);
	}

	public void setDefaultCardLast4(Context ctx, String last4) {
		prefs(ctx).edit().putString(DEFAULT_CARD, last4).commit();
	}

	public String getDefaultCardLast4(Context ctx) {
		return prefs(ctx).getString(DEFAULT_CARD, null);
	}

	/**
	 * Wipes the PIN, the saved cards and the default card.
	 */
	public void removeAllEncryptedData(Context ctx) {
		prefs(ctx).edit().clear().commit();
	}

	private static void removeByLastFour(List<CardDetails> cards, String last4) {
		for (Iterator<CardDetails> i = cards.iterator(); i.hasNext(); ) {
			if (i.next().getCardLastFour().equals(last4)) i.remove();
		}
	}

	private List<CardDetails> readCards(Context ctx, String pin) throws GeneralSecurityException {
		String stored = prefs(ctx).getString(CARDS, null);
		if (stored == null) return new ArrayList<CardDetails>();
		// Stored layout is Base64 of a 12-byte IV followed by the GCM ciphertext and its 128-bit
		// tag, as writeCards builds it.
		ByteBuffer data = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
		byte[] iv = new byte[12];
		data.get(iv);
		byte[] encrypted = new byte[data.remaining()];
		data.get(encrypted);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// A wrong PIN gives a different key, so doFinal fails the tag check with
		// AEADBadTagException; listCards turns that into a wrong-PIN error.
		cipher.init(Cipher.DECRYPT_MODE, key(ctx, pin), new GCMParameterSpec(128, iv));
		String json = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		// The TypeToken keeps the element type, so Gson builds CardDetails objects rather than
		// maps.
		return new CardDetails().getGson().fromJson(json, new TypeToken<ArrayList<CardDetails>>() {}.getType());
	}

	private void writeCards(Context ctx, String pin, List<CardDetails> cards) throws GeneralSecurityException {
		byte[] iv = new byte[12];
		// A fresh random IV on every write, because GCM must not reuse an IV under one key, and
		// the key stays the same while the PIN and salt do.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(ctx, pin), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(new CardDetails().getGson().toJson(cards).getBytes(StandardCharsets.UTF_8));
		byte[] data = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
		prefs(ctx).edit().putString(CARDS, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
	}

	private SecretKeySpec key(Context ctx, String pin) throws GeneralSecurityException {
		// Uses the key salt, not the PIN salt, so the hash kept in the file differs from the
		// encryption key.
		return new SecretKeySpec(derive(pin, prefs(ctx).getString(KEY_SALT, "")), "AES");
	}

	private static String hash(String pin, String salt) {
		try {
			return Base64.encodeToString(derive(pin, salt), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Rethrown unchecked so that checkPin and setPin need not declare it.
			throw new IllegalStateException(e);
		}
	}

	private static byte[] derive(String pin, String salt) throws GeneralSecurityException {
		// PBKDF2 with HMAC-SHA256, 10000 iterations and 256 bits out: 32 bytes, which serve as the
		// PIN hash or as an AES-256 key, depending on the salt.
		PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
	}

	private static String newSalt() {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return Base64.encodeToString(salt, Base64.NO_WRAP);
	}
}
