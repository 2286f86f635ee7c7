/*
 * Checks how the unlock answers are parsed from JSON. A promotion status needs a code, a known
 * status and the payload that status requires; offers and restored features need a reference on
 * each feature; validation answers need a token on each entry. Failures surface as a JSONException
 * from the constructors. It also checks the JSON that a ValidatePromotionsRequest sends and how
 * PromotionToken equality works, with all JSON written in single quotes, which org.json's parser
 * accepts.
 */
package com.batch.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.batch.android.CodeErrorInfoType;
import com.batch.android.config.Condition;
import com.batch.android.config.OfferStatus;

import com.batch.android.webservice.ValidatePromotionsRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the unlock answers require, and what they give. */
@RunWith(RobolectricTestRunner.class)
public class ResponsesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static JSONObject json(String text) throws JSONException {
		return new JSONObject(text);
	}

	@Test
	public void codeAnswersNeedACodeAKnownStatusAndThePayloadOfThatStatus() throws Exception {
		// In order: no code, no status, an unknown status, OFFER_AVAILABLE without an offer,
		// CONDITIONS_REQUIRED without conds, and a condition of an unknown type.
		for (String invalid : new String[] { "{'status':'INVALID_CODE'}", "{'code':'C'}", "{'code':'C','status':'LOST'}",
				"{'code':'C','status':'OFFER_AVAILABLE'}", "{'code':'C','status':'CONDITIONS_REQUIRED'}",
				"{'code':'C','status':'CONDITIONS_REQUIRED','conds':[{'n':'a','v':'b','t':'WIFI'}]}" }) {
			// The invalid text is also the assertion message, so a failure names its case.
			assertThrows(invalid, JSONException.class, () -> new PromotionStatusResponse(context, json(invalid)));
		}
		assertThrows(JSONException.class, () -> new OfferResponse(context, json("{'code':'C','status':'OFFER_AVAILABLE'}")));

		PromotionStatusResponse conditions = new PromotionStatusResponse(context,
				json("{'code':'C','status':'CONDITIONS_REQUIRED','conds':[{'n':'app','v':'com.example.partner','t':'APP'}]}"));
		Condition condition = conditions.getConditions().get(0);
		assertEquals("com.example.partner", condition.value);
		assertEquals(Condition.Type.APP, condition.type);
		assertFalse(conditions.hasOffer());

		// An INVALID_CODE answer is accepted and carries the error type from err.
		OfferResponse refused = new OfferResponse(context, json("{'code':'C','status':'INVALID_CODE','err':{'type':'OFFER_EXPIRED'}}"));
		assertEquals(OfferStatus.INVALID_CODE, refused.getStatus());
		assertEquals(CodeErrorInfoType.OFFER_EXPIRED, refused.getErrorInfo().getType());
		assertFalse(refused.hasOffer());
		// An unknown error type gives a null type rather than a parse failure.
		assertNull(new OfferResponse(context, json("{'code':'C','status':'INVALID_CODE','err':{'type':'INVALID'}}")).getErrorInfo().getType());

		OfferResponse offer = new OfferResponse(context, json("{'code':'C','status':'OFFER_AVAILABLE','offer':{'feat':[{'ref':'ALL_PRO_FEATURES'}]}}"));
		assertEquals("ALL_PRO_FEATURES", offer.getOffer().getFeatures().get(0).getReference());
		// hasError is false for an answer that carries an offer.
		assertFalse(offer.hasError());
	}

	@Test
	public void restoreAnswersMayBeEmptyButTheirFeaturesNeedAReference() throws Exception {
		// An answer with no feat key gives an empty list, not an error.
		assertTrue(new FeaturesResponse(context, json("{}")).getFeatures().isEmpty());
		assertEquals("ALL_PRO_FEATURES", new FeaturesResponse(context, json("{'feat':[{'ref':'ALL_PRO_FEATURES'}]}")).getFeatures().get(0).getReference());
		// A single feature without ref fails the whole answer.
		assertThrows(JSONException.class, () -> new FeaturesResponse(context, json("{'feat':[{}]}")));
	}

	@Test
	public void promotionTokensAreSentByOfferIdAndEachValidationAnswerNeedsItsToken() throws Exception {
		PromotionToken token = new PromotionToken("offer-1", "REF", "tok-1", null);
		// Each token goes into the valid array under offId and tok.
		JSONObject sent = new ValidatePromotionsRequest(context, Collections.singletonList(token)).toJson();
		assertEquals("VALIDATE_PROMOTIONS", sent.getString("type"));
		assertEquals("offer-1", sent.getJSONArray("valid").getJSONObject(0).getString("offId"));
		assertEquals("tok-1", sent.getJSONArray("valid").getJSONObject(0).getString("tok"));
		assertThrows(NullPointerException.class, () -> new ValidatePromotionsRequest(context, Collections.emptyList()));

		ValidationResponse answer = new ValidationResponse(context,
				json("{'toks':[{'tok':'tok-1','offer':{'feat':[{'ref':'ALL_PRO_FEATURES'}]}},{'tok':'tok-2'}]}"));
		// Entries with an offer and entries without one are split into two token lists.
		assertEquals(Collections.singletonList("tok-1"), answer.getTokensWithOffer());
		assertEquals("ALL_PRO_FEATURES", answer.getOffers().get(0).getFeatures().get(0).getReference());
		assertEquals(Collections.singletonList("tok-2"), answer.getTokensWithoutOffer());
		// A missing toks array fails, and so does an entry without tok.
		assertThrows(JSONException.class, () -> new ValidationResponse(context, json("{}")));
		assertThrows(JSONException.class, () -> new ValidationResponse(context, json("{'toks':[{'offer':null}]}")));
	}

	@Test
	public void tokensWithTheSameReferenceAndTokenAreOneInASetAndNoneEqualsNull() {
		PromotionToken token = new PromotionToken("offer-1", "REF", "tok-1", null);
		assertFalse(token.equals(null));
		// The offer ids differ but the reference and token match, and the set holds one entry, so
		// the offer id takes no part in equality.
		assertEquals(1, new HashSet<>(Arrays.asList(token, new PromotionToken("offer-2", "REF", "tok-1", null))).size());
	}
}
