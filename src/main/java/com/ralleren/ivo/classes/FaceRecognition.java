/*
 * Holds what is known about one detected face and the rider it was matched to. It stores the face
 * as a Base64 string and as bitmaps for each head pose, along with embedding arrays, a bounding
 * box, a match distance, tracking and program ids, and trip details such as addresses,
 * coordinates, fare and payment method. The constructor fills the detection fields, derives an
 * overlay color from the name, and sets placeholder defaults for the trip fields, taking the
 * current time and the app language from the application's utilities. Every setter just assigns,
 * with no validation or copying. toString and riderData turn the object into newline-separated
 * text, and riderData also encodes each pose bitmap to Base64.
 */
package com.ralleren.ivo.classes;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.ralleren.ivo.MyApplication;

import java.util.Locale;

public class FaceRecognition {
    /**
     * Front face image as a Base64 string, taken from the constructor's videoImage argument;
     * toString always prints it and riderData prints it under the Front label.
     */
    private String faceBase64;
    private String trackingId;
    private String programId;
    private String riderId;
    private String confirmationNo;
    private String unknownFaceId;
    private String riderName;
    private String puAddress;
    /**
     * Coordinates are kept as strings and default to "0"; the pu and do fields are passed through
     * their accessors untouched.
     */
    private String puLat;
    private String puLng;
    private String doAddress;
    private String doLat;
    private String doLng;
    /**
     * fare and retryCount start at 0 and change only through their setters.
     */
    private float fare;
    private int retryCount;
    private String AOBTime;
    private String paymentMethod;
    private boolean isOnBoardedTrip;
    private String faceCreationTime;
    /**
     * Match distance from the constructor; toString and riderData print it only when it is above
     * zero, so zero or negative values leave the Confidence line out.
     */
    private float distance;
    /**
     * Embedding arrays start null and are stored by reference, so a caller that later changes an
     * array it passed in changes what this object holds.
     */
    private float[] embedding;
    private float[] leftFaceEmbedding;
    private float[] rightFaceEmbedding;
    private float[] faceUpEmbedding;
    private float[] faceDownEmbedding;
    /**
     * Boxed, and stays null when the constructor throws before the color branch.
     */
    private Integer color;
    private RectF location;
    private String pickUpDateTime;
    private String recognizedSide;
    private boolean allowImageUpdate;
    /**
     * The constructor assigns a 160x160 bitmap here; the four other pose bitmaps start null, and
     * riderData includes only those that are non-null.
     */
    private Bitmap straightFaceBitmap;
    private Bitmap faceUpImage;
    private Bitmap faceDownImage;
    private Bitmap faceLeftImage;
    private Bitmap faceRightImage;
    private String doDateTime;
    private String riderLanguage;

    /**
     * Every step runs inside one try, so an exception stops initialization at that point and
     * leaves the later fields at their Java defaults (null, 0, false) instead of reaching the
     * caller; the failure is only logged. A null name throws at name.isEmpty() after riderId,
     * riderName and faceBase64 are set, and a null distance throws on unboxing before location is
     * set.
     */
    public FaceRecognition(final String riderId, final String name, final String videoImage, final Float distance, final RectF location) {
        try {
            this.riderId = riderId;
            this.riderName = name;
            this.faceBase64 = videoImage;
            this.distance = distance;
            this.location = location;
            // The name picks the overlay color: empty gives yellow, a name beginning with
            // "Unknown" or equal to "Remove mask" gives red, and anything else gives green. The
            // checks are case-sensitive, so "unknown 3" stays green.
            if (name.isEmpty())
                this.color = Color.YELLOW;
            else if (name.startsWith("Unknown") || name.equals("Remove mask"))
                this.color = Color.RED;
            else
                this.color = Color.GREEN;
            // Trip fields get placeholders rather than null, so riderData skips the empty strings
            // such as confirmationNo while still printing trackingId "-1" and programId "0".
            this.faceCreationTime = "";
            this.recognizedSide = "F";
            this.trackingId = "-1";
            this.programId = "0";
            this.unknownFaceId = "";
            this.confirmationNo = "";
            this.pickUpDateTime = "";
            this.puAddress = "";
            this.puLat = "0";
            this.puLng = "0";
            this.doAddress = "";
            this.doLat = "0";
            this.doLng = "0";
            this.doDateTime = "";
            this.fare = 0;
            this.retryCount = 0;
            // AOBTime and riderLanguage are read from the application singleton once, at
            // construction; a failure in these calls is caught below like any other.
            this.AOBTime = MyApplication.getInstance().getUtils().currentDateTime(0);
            this.paymentMethod = "Cash";
            this.isOnBoardedTrip = false;
            this.allowImageUpdate = true;
            this.riderLanguage = MyApplication.getInstance().getUtils().getAppLanguage();
            // Gives getStraightFaceBitmap a non-null bitmap until setStraightFaceBitmap replaces
            // it; 160*160*4 bytes, about 100 KB of pixels, for each object.
            this.straightFaceBitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Only the exception message is logged under the FaceRecognition tag; no stack trace
            // is kept.
            String errMsg = "[Exception in FaceRecognition:" + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("FaceRecognition", errMsg);
        }
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getRiderId() {
        return riderId;
    }

    public void setRiderId(String riderId) {
        this.riderId = riderId;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getConfirmationNo() {
        return confirmationNo;
    }

    public void setConfirmationNo(String confirmationNo) {
        this.confirmationNo = confirmationNo;
    }

    public String getUnknownFaceId() {
        return unknownFaceId;
    }

    public void setUnknownFaceId(String unknownFaceId) {
        this.unknownFaceId = unknownFaceId;
    }

    public String getRiderName() {
        return riderName;
    }

    public void setRiderName(String riderName) {
        this.riderName = riderName;
    }

    public String getFaceCreationTime() {
        return faceCreationTime;
    }

    public void setFaceCreationTime(String faceCreationTime) {
        this.faceCreationTime = faceCreationTime;
    }

    public String getFaceBase64() {
        return faceBase64;
    }

    public void setFaceBase64(String faceBase64) {
        this.faceBase64 = faceBase64;
    }

    public void setEmbedding(float[] embedding) {
        this.embedding = embedding;
    }

    public float[] getEmbedding() {
        return this.embedding;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    /**
     * Boxes the stored primitive, so the result is never null.
     */
    public Float getDistance() {
        return distance;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException.
     */
    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public String getPickUpDateTime() {
        return pickUpDateTime;
    }

    public void setPickUpDateTime(String pickUpDateTime) {
        this.pickUpDateTime = pickUpDateTime;
    }

    /**
     * Returns the RectF held in location itself, not a copy, so editing it moves this face's box.
     */
    public RectF getBoundingBox() {
        return location;
    }

    public void setBoundingBox(RectF location) {
        this.location = location;
    }

    /**
     * Null only if the constructor threw before choosing a color.
     */
    public Integer getColor() {
        return this.color;
    }

    public boolean isOnBoardedTrip() {
        return isOnBoardedTrip;
    }

    public void setOnBoardedTrip(boolean onBoardedTrip) {
        isOnBoardedTrip = onBoardedTrip;
    }

    public boolean isAllowImageUpdate() {
        return allowImageUpdate;
    }

    public void setAllowImageUpdate(boolean allowImageUpdate) {
        this.allowImageUpdate = allowImageUpdate;
    }

    public void setStraightFaceBitmap(Bitmap image) {
        this.straightFaceBitmap = image;
    }

    public Bitmap getStraightFaceBitmap() {
        return this.straightFaceBitmap;
    }

    public Bitmap getFaceLeftImage() {
        return faceLeftImage;
    }

    public void setFaceLeftImage(Bitmap faceLeftImage) {
        this.faceLeftImage = faceLeftImage;
    }

    public Bitmap getFaceRightImage() {
        return faceRightImage;
    }

    public void setFaceRightImage(Bitmap faceRightImage) {
        this.faceRightImage = faceRightImage;
    }

    public Bitmap getFaceUpImage() {
        return faceUpImage;
    }

    public void setFaceUpImage(Bitmap faceUpImage) {
        this.faceUpImage = faceUpImage;
    }

    public Bitmap getFaceDownImage() {
        return faceDownImage;
    }

    public void setFaceDownImage(Bitmap faceDownImage) {
        this.faceDownImage = faceDownImage;
    }

    public float[] getLeftFaceEmbedding() {
        return leftFaceEmbedding;
    }

    public void setLeftFaceEmbedding(float[] leftFaceEmbedding) {
        this.leftFaceEmbedding = leftFaceEmbedding;
    }

    public float[] getRightFaceEmbedding() {
        return rightFaceEmbedding;
    }

    public void setRightFaceEmbedding(float[] rightFaceEmbedding) {
        this.rightFaceEmbedding = rightFaceEmbedding;
    }

    public float[] getFaceUpEmbedding() {
        return faceUpEmbedding;
    }

    public void setFaceUpEmbedding(float[] faceUpEmbedding) {
        this.faceUpEmbedding = faceUpEmbedding;
    }

    public float[] getFaceDownEmbedding() {
        return faceDownEmbedding;
    }

    public void setFaceDownEmbedding(float[] faceDownEmbedding) {
        this.faceDownEmbedding = faceDownEmbedding;
    }

    public String getRiderLanguage() {
        return riderLanguage;
    }

    public void setRiderLanguage(String riderLanguage) {
        this.riderLanguage = riderLanguage;
    }

    public String getRecognizedSide() {
        return recognizedSide;
    }

    public void setRecognizedSide(String recognizedSide) {
        this.recognizedSide = recognizedSide;
    }

    public String getPuAddress() {
        return puAddress;
    }

    public void setPuAddress(String puAddress) {
        this.puAddress = puAddress;
    }

    public String getPuLat() {
        return puLat;
    }

    public void setPuLat(String puLat) {
        this.puLat = puLat;
    }

    public String getPuLng() {
        return puLng;
    }

    public void setPuLng(String puLng) {
        this.puLng = puLng;
    }

    public String getDoAddress() {
        return doAddress;
    }

    public void setDoAddress(String doAddress) {
        this.doAddress = doAddress;
    }

    public String getDoLat() {
        return doLat;
    }

    public void setDoLat(String doLat) {
        this.doLat = doLat;
    }

    public String getDoLng() {
        return doLng;
    }

    public void setDoLng(String doLng) {
        this.doLng = doLng;
    }

    public String getDoDateTime() {
        return doDateTime;
    }

    public void setDoDateTime(String doDateTime) {
        this.doDateTime = doDateTime;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public float getFare() {
        return fare;
    }

    public void setFare(float fare) {
        this.fare = fare;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getAOBTime() {
        return AOBTime;
    }

    public void setAOBTime(String AOBTime) {
        this.AOBTime = AOBTime;
    }
    // Convert this object to a printable string
    @Override
    public String toString() {
        // Adds a line for each non-null identity field; unlike riderData it keeps empty strings,
        // so a default confirmation number still yields an empty "Conf#: " line.
        StringBuilder resultBuilder = new StringBuilder();
        if (trackingId != null) {
            resultBuilder.append("\nTrackID: " + trackingId);
        }

        if (riderName != null) {
            resultBuilder
                    .append("\nName: ")
                    .append(riderName + " ");
        }

        if (riderId != null) {
            resultBuilder.append("\nRiderID: " + riderId);
        }

        if (programId != null) {
            resultBuilder.append("\nProgID: " + programId);
        }

        if (confirmationNo != null) {
            resultBuilder.append("\nConf#: " + confirmationNo);
        }

        if (recognizedSide != null) {
            resultBuilder.append("\nFaceSide: " + recognizedSide);
        }

        // Two decimals in Locale.US, so the separator is a dot whatever the device locale; 0.8765
        // prints as 0.88.
        if (distance > 0f) {
            resultBuilder.append("\nConfidence: ").append(String.format(Locale.US,"%.2f", distance));
        }

        // Appended without a null check, so a null faceBase64 prints as the text null.
        resultBuilder.append("\nVideoImage: " + faceBase64);

        return resultBuilder.toString();
    }

    /**
     * Builds the full rider record, skipping null and empty strings. The order differs from
     * toString, with Confidence before FaceSide, and the "Confidence:" label has no space after
     * the colon. With constructor defaults and the name "Ann", it starts with "TrackID: -1",
     * "Name: Ann " and "ProgID: 0".
     */
    public String riderData() {
        String riderData = "";
        if (trackingId != null && !trackingId.isEmpty()) {
            riderData += "\nTrackID: " + trackingId;
        }

        if (riderName != null && !riderName.isEmpty()) {
            riderData  += "\nName: " + riderName + " ";
        }

        if (riderId != null && !riderId.isEmpty()) {
            riderData += "\nRiderID: " + riderId;
        }

        if (programId != null && !programId.isEmpty()) {
            riderData += "\nProgID: " + programId;
        }

        if (confirmationNo != null && !confirmationNo.isEmpty()) {
            riderData += "\nConf#: " + confirmationNo;
        }

        if (distance > 0f) {
            riderData += "\nConfidence:" + String.format(Locale.US,"%.2f", distance);
        }

        // recognizedSide is only null-checked, so an empty value still yields a "FaceSide: " line.
        if (recognizedSide != null) {
            riderData += "\nFaceSide: " + recognizedSide;
        }

        if (faceBase64 != null && !faceBase64.isEmpty())
            riderData += "\nFront: " + faceBase64;

        // Each pose bitmap is Base64-encoded again on every call; straightFaceBitmap and the
        // embeddings are never included.
        if (faceLeftImage != null)
            riderData += "\nLeft: " + MyApplication.getInstance().getUtils().convertBitmapToBase64(faceLeftImage);

        if (faceRightImage != null)
            riderData += "\nRight: " + MyApplication.getInstance().getUtils().convertBitmapToBase64(faceRightImage);

        if (faceUpImage != null)
            riderData += "\nUp: " + MyApplication.getInstance().getUtils().convertBitmapToBase64(faceUpImage);

        if (faceDownImage != null)
            riderData += "\nDown: " + MyApplication.getInstance().getUtils().convertBitmapToBase64(faceDownImage);

        return riderData;
    }
}
