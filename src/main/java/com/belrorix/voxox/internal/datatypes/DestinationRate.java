/*
 * Holds the rate information for one dialled destination as an immutable value, with text fields
 * such as price kept as the strings they were given. Instances come only from Builder.build(),
 * which turns null descriptive fields into empty strings before calling the private constructor.
 * The display methods fetch the application Context from the VoxoxApp singleton to load string
 * resources. getRateDescription and getZeroPriceNote turn the price text into user-facing strings.
 * isExpired compares the stored timestamp with the current clock, so the same object can change
 * from fresh to expired while it is held.
 */
package com.belrorix.voxox.internal.datatypes;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import app.util2.CurrencyFormatter;

public class DestinationRate
{
	private final String destinationNumber;
	/**
	 * Stores a RateType ordinal as a plain int: isCallRate treats only 1 (RATE_TYPE_CALL) as a
	 * call rate, and an unset builder leaves 0 (NONE).
	 */
	private final int rateType;
	private final String destination;
	private final String country;
	private final String countryCode;
	private final String region;
	/**
	 * Price as text. It is empty rather than null after build(), and getZeroPriceNote parses it
	 * with Float.valueOf.
	 */
	private final String price;
	private final String discountMinutes;
	private final String discountPercent;
	private final boolean forbidden;
	/**
	 * Epoch milliseconds compared against System.currentTimeMillis() in isExpired. If the builder
	 * never sets it, it stays 0, so the rate reads as expired at once.
	 */
	private final long timestamp;

	/**
	 * The ordinals of these constants are the values stored in rateType, so reordering them
	 * changes which stored ints isCallRate accepts.
	 */
	public enum RateType
	{
		NONE, RATE_TYPE_CALL, RATE_TYPE_SMS
	}

	/**
	 * Uses the application singleton so that no caller has to pass a Context. Every resource
	 * lookup below depends on VoxoxApp having been initialised.
	 */
	private Context getAppContext()
	{
		return VoxoxApp.getInstance();
	}

	private String getWrappedString(int resId)
	{
		return wrapInParentheses(getAppContext().getString(resId));
	}

	/**
	 * Null and empty input both give "()"; for example, "abc" gives "(abc)".
	 */
	private static String wrapInParentheses(String string)
	{
		return "(" + (TextUtils.isEmpty(string) ? "" : string) + ")";
	}

	/**
	 * Formats the price with CurrencyFormatter and puts it into the info_country_callrate format
	 * string. A forbidden rate throws that text away and returns the blocked resource string in
	 * parentheses instead.
	 */
	public String getRateDescription()
	{
		String price = CurrencyFormatter.formatCurrencyText(getPrice());

		String rateDescrtiption = String.format(getAppContext().getString(R.string.info_country_callrate), price);
		if (isForbidden() == true)
		{
			rateDescrtiption = getWrappedString(R.string.info_country_blocked);
		}
		return rateDescrtiption;
	}

	/**
	 * Returns an empty string unless the price parses to exactly zero and the session has a
	 * callback number. For example, "0.00" with callback "123" gives "(123)", while "0.05" gives
	 * "".
	 */
	public String getZeroPriceNote()
	{
		String zeroRateNote = "";

		// An empty price returns before parsing, because Float.valueOf would throw
		// NumberFormatException on "".
		if (TextUtils.isEmpty(getPrice()))
		{
			return zeroRateNote;
		}

		// Any non-numeric, non-empty price text, such as "n/a", makes Float.valueOf throw
		// NumberFormatException out of this method.
		float price = Float.valueOf(getPrice());

		if (price == 0)
		{
			String callbackNumber = SessionManager.INSTANCE.getCallbackNumber(getAppContext());
			if (!TextUtils.isEmpty(callbackNumber))
			{
				zeroRateNote = wrapInParentheses(callbackNumber);
			}
		}

		return zeroRateNote;
	}

	public String getCountry()
	{
		return country;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public String getDestination()
	{
		return destination;
	}

	public String getDestinationNumber()
	{
		return destinationNumber;
	}

	public String getDiscountMinutes()
	{
		return discountMinutes;
	}

	public String getDiscountPercent()
	{
		return discountPercent;
	}

	public String getPrice()
	{
		return price;
	}

	public String getRegion()
	{
		return region;
	}

	public int getRateType()
	{
		return rateType;
	}

	public boolean isForbidden()
	{
		return forbidden;
	}

	public boolean isExpired()
	{
		// Four days is 4 × 86,400,000 = 345,600,000 ms. Because the test is a strict ">", a rate
		// exactly four days old still counts as fresh.
		return System.currentTimeMillis() - timestamp > (DateUtils.DAY_IN_MILLIS * 4);
	}

	public boolean isCallRate()
	{
		return (RateType.RATE_TYPE_CALL.ordinal() == rateType);
	}

	/**
	 * Prints every field in its own braces except timestamp.
	 */
	@Override
    public String toString()
    {
		StringBuffer buffer = new StringBuffer();
		buffer.append(" { ");
		buffer.append("DestinationNumber: ");
		buffer.append(getDestinationNumber());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("Type: ");
		buffer.append(getRateType());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("Destination: ");
		buffer.append(getDestination());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("Country: ");
		buffer.append(getCountry());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("CountryCode: ");
		buffer.append(getCountryCode());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("Region: ");
		buffer.append(getRegion());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("Price: ");
		buffer.append(getPrice());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("DiscountMinutes: ");
		buffer.append(getDiscountMinutes());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("DiscountPercent: ");
		buffer.append(getDiscountPercent());
		buffer.append("} ");
		buffer.append(" { ");
		buffer.append("Forbidden: ");
		buffer.append(isForbidden());
		buffer.append("} ");
	    return buffer.toString();
    }
	 
	/**
	 * The constructor is private, so every instance passes through Builder.build() and gets its
	 * empty-string defaults.
	 */
	private DestinationRate(Builder builder)
	{
		this.destinationNumber = builder.destinationNumber;
		this.rateType = builder.rateType;
		this.destination = builder.destination;
		this.country = builder.country;
		this.countryCode = builder.countryCode;
		this.region = builder.region;
		this.price = builder.price;
		this.discountMinutes = builder.discountMinutes;
		this.discountPercent = builder.discountPercent;
		this.forbidden = builder.forbidden;
		this.timestamp = builder.timestamp;
	}

	/**
	 * Each setter overwrites one field and returns the same builder for chaining. Fields that are
	 * never set keep Java defaults: null strings, rate type 0, forbidden false, timestamp 0.
	 */
	public static class Builder
	{
		private String destinationNumber;
		private int rateType;
		private String destination;
		private String country;
		private String countryCode;
		private String region;
		private String price;
		private String discountMinutes;
		private String discountPercent;
		private boolean forbidden;
		private long timestamp;

		public Builder setDestinationNumber(String destinationNumber)
		{
			this.destinationNumber = destinationNumber;
			return this;
		}

		public Builder setRateType(int rateType)
		{
			this.rateType = rateType;
			return this;
		}

		public Builder setDestination(String destination)
		{
			this.destination = destination;
			return this;
		}

		public Builder setCountry(String country)
		{
			this.country = country;
			return this;
		}

		public Builder setCountryCode(String countryCode)
		{
			this.countryCode = countryCode;
			return this;
		}

		public Builder setRegion(String region)
		{
			this.region = region;
			return this;
		}

		public Builder setPrice(String price)
		{
			this.price = price;
			return this;
		}

		public Builder setDiscountMinutes(String discountMinutes)
		{
			this.discountMinutes = discountMinutes;
			return this;
		}

		public Builder setDiscountPercent(String discountPercent)
		{
			this.discountPercent = discountPercent;
			return this;
		}

		public Builder setForbidden(boolean forbidden)
		{
			this.forbidden = forbidden;
			return this;
		}

		public Builder setTimestamp(long timestamp)
		{
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * destinationNumber is not defaulted and can reach the object as null. The defaults are
		 * written into the builder itself, so a second build() from the same builder sees "" where
		 * null was.
		 */
		public DestinationRate build()
		{
			// Replace missing values with empty strings.
			if (this.destination == null)
			{
				this.destination = "";
			}
			if (this.country == null)
			{
				this.country = "";
			}
			if (this.countryCode == null)
			{
				this.countryCode = "";
			}
			if (this.region == null)
			{
				this.region = "";
			}
			if (this.price == null)
			{
				this.price = "";
			}
			if (this.discountMinutes == null)
			{
				this.discountMinutes = "";
			}
			if (this.discountPercent == null)
			{
				this.discountPercent = "";
			}

			return new DestinationRate(this);
		}
	}

	
}
