package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A serializable proxy for other platforms to use the Location
 */
public class LocationProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The longitude */
    private double mLongitude;

    /** The latitude */
    private double mLatitude;

    /** The country */
    private String mCountry;

    /** The region */
    private String mRegion;

    /** The city */
    private String mCity;

    /** The placename */
    private String mPlacename;

    /**
     * Constructor
     *
     * @param longitude
     * @param latitude
     * @param country
     * @param region
     * @param city
     * @param placename
     */
    public LocationProxy(double longitude, double latitude, String country, String region, String city, String placename) {
        mLongitude = longitude;
        mLatitude = latitude;
        mCountry = country;
        mRegion = region;
        mCity = city;
        mPlacename = placename;
    }

    /**
     * Returns the longitude
     * @return The longitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Returns the latitude
     * @return The latitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Returns the country
     * @return The country
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * Returns the region
     * @return The region
     */
    public String getRegion() {
        return mRegion;
    }

    /**
     * Returns the city
     * @return The city
     */
    public String getCity() {
        return mCity;
    }

    /**
     * Returns the placename
     * @return The placename
     */
    public String getPlacename() {
        return mPlacename;
    }

   /**
    * Read object; the class version is read and ignored.
    */
   private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
       // Since the version is ignored, changing writeFields without adding a version check here
       // would misread older streams.
       s.readInt();  // read and ignore version
       readFields(s);
   }

   /**
    * read attributes
    */
   private void readFields(ObjectInputStream s) throws IOException, ClassNotFoundException {
       // Order must match writeFields: two doubles, then country, region, city and placename.
       mLongitude = s.readDouble();
       mLatitude = s.readDouble();
       mCountry = SerialUtils.readNullableString( s );
       mRegion = SerialUtils.readNullableString(s);
       mCity = SerialUtils.readNullableString(s);
       mPlacename = SerialUtils.readNullableString(s);
   }

   /**
    * Write object
    */
   private static final int CLASS_VERSION_1 = 1;
   private void writeObject(ObjectOutputStream s) throws IOException {
       // Bump this and dispatch on it in readObject when the layout changes.
       s.writeInt(CLASS_VERSION_1); // current version of this class
       writeFields(s);
   }

   /**
    * Write attributes
    */
   private void writeFields(ObjectOutputStream s) throws IOException {
       s.writeDouble(mLongitude);
       s.writeDouble(mLatitude);
       // Strings go through the null token, so null round-trips, but a value equal to the token
       // reads back as null; each is limited to 65535 encoded bytes.
       SerialUtils.writeNullableString(s, mCountry);
       SerialUtils.writeNullableString(s, mRegion);
       SerialUtils.writeNullableString(s, mCity);
       SerialUtils.writeNullableString(s, mPlacename);
   }
}
