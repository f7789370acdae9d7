package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable postal address row of a contact (the StructuredPostal columns). Strings start null,
 * and every number starts at zero.
 */
public final class AddressEntry implements Serializable {
	public String postcode = null;
	public String country = null;
	public String region = null;
	public String city = null;
	public String street = null;
	public String neighborhood = null;
	public String formattedAddress = null;
	public String label = null;
	public String accountName = null;
	public int type = 0;
	public int dataId = 0;
	public int rawContactId = 0;

	public final int getDataId() {
		return this.dataId;
	}

	public final int getRawContactId() {
		return this.rawContactId;
	}

	public final String getPostcode() {
		return this.postcode;
	}

	public final String getCountry() {
		return this.country;
	}

	public final String getRegion() {
		return this.region;
	}

	public final String getCity() {
		return this.city;
	}

	public final String getStreet() {
		return this.street;
	}

	public final String getNeighborhood() {
		return this.neighborhood;
	}

	public final int getType() {
		return this.type;
	}

	public final String getLabel() {
		return this.label;
	}
}
