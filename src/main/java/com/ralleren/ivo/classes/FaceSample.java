/*
 * Collects scored face captures and picks the best one. An instance acts as a container: addSample
 * scores an ML Kit Face against the head-size and head-angle values in shared preferences and
 * against the previous sample, wraps it with its bitmap, box, direction and timestamp in a new
 * FaceSample, and appends it to the container's list. getBestSample chooses from that list by
 * weight, and clearSamples empties it for a new batch. The entries are FaceSample objects whose
 * own lists stay empty.
 */
package com.ralleren.ivo.classes;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mlkit.vision.face.Face;
import com.ralleren.ivo.MyApplication;
import com.ralleren.ivo.enumuration.FaceDirection;

import java.util.ArrayList;

public class FaceSample {
    Bitmap bitmap;
    int trackingId;
    int weight;
    RectF boundingBox;
    long time;
    FaceDirection faceDirection;
    Face face;
    /**
     * Order matters: addSample compares each new face with the last entry here.
     */
    ArrayList<FaceSample> faceSamples=new ArrayList<>();
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public RectF getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(RectF boundingBox) {
        this.boundingBox = boundingBox;
    }

    public int getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(int trackingId) {
        this.trackingId = trackingId;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
    /**
     * Milliseconds since the first listed sample was added; with an empty list get(0) throws
     * IndexOutOfBoundsException, so call it only after addSample.
     */
    public long getFirstSampleTime(){
        return System.currentTimeMillis()-faceSamples.get(0).time;
    }
    public FaceDirection getFaceDirection() {
        return faceDirection;
    }

    public void setFaceDirection(FaceDirection faceDirection) {
        this.faceDirection = faceDirection;
    }

    public Face getFace() {
        return face;
    }

    public void setFace(Face face) {
        this.face = face;
    }
    public void clearSamples(){
        faceSamples.clear();
    }
    /**
     * A sample with weight 5 or more always replaces the current pick, so the last such sample
     * wins. A lighter sample is taken only when a pick already exists and it outweighs that pick.
     * Weights 3,6,4,7 give the 7, weights 6,8,5 give the 5, and weights 3,4 give null.
     */
    public FaceSample getBestSample(){
        FaceSample bestFaceSample=null;
        for(int i=0;i<faceSamples.size();i++){
            if(faceSamples.get(i).weight>=5||( bestFaceSample!=null&&bestFaceSample.weight<faceSamples.get(i).weight))
                bestFaceSample=faceSamples.get(i);
        }
        return bestFaceSample;
    }
    /**
     * Weights add up to at most 10: +2 for a box wider than the head-size preference, +2 for a
     * roll under 10 degrees, +1 if the box moved less than 3 px since the last sample, and the
     * rest only when pitch and yaw are both inside the head-value limit. Both preferences are
     * parsed on every call, so a non-numeric value throws NumberFormatException before anything is
     * added.
     */
    public void addSample(Face face, Bitmap bitmap , FaceDirection faceDirection, RectF boundingBox){
        float headValue=Float.parseFloat(MyApplication.getInstance().sharedPrefManager.getHeadValue());
        FaceSample faceSample=new FaceSample();
        if(face.getBoundingBox().width()>Integer.parseInt(MyApplication.getInstance().sharedPrefManager.getHeadSize()))faceSample.weight+=2;
        Face faceLast = null;
        if(faceSamples.size()>0)faceLast= faceSamples.get(faceSamples.size()-1).face;
        if(Math.abs(face.getHeadEulerAngleZ())<10)faceSample.weight+=2;
        //face still
        if (faceLast!=null&&Math.abs(faceLast.getBoundingBox().left-face.getBoundingBox().left)<3&&Math.abs(faceLast.getBoundingBox().top-face.getBoundingBox().top)<3)faceSample.weight+=1;
        //head not so tilted
        if(Math.abs(face.getHeadEulerAngleX())<100-headValue&&Math.abs(face.getHeadEulerAngleY())<100-headValue){
            faceSample.weight+=1;
            //head still
            if(faceLast!=null&&Math.abs(faceLast.getHeadEulerAngleX()-face.getHeadEulerAngleX())<=5
                    &&Math.abs(faceLast.getHeadEulerAngleY()-face.getHeadEulerAngleY())<=5) {
                faceSample.weight += 1;
            }
            Float eyeLeftOpenProp =face.getLeftEyeOpenProbability();
            Float eyeRightOpenProp =face.getRightEyeOpenProbability();

            // A FRONT sample with both eyes above 0.8 earns a point here and again in the block
            // below, so front captures can reach 10, other non-side directions 9, and LEFT or
            // RIGHT 7. A null faceDirection throws here.
            if(faceDirection.equals(FaceDirection.FRONT)&&eyeLeftOpenProp!=null&&eyeLeftOpenProp>0.8&&eyeRightOpenProp!=null&&eyeRightOpenProp>0.8)faceSample.weight+=1;

            if(!faceDirection.equals(FaceDirection.LEFT)&&!faceDirection.equals(FaceDirection.RIGHT)){
                if(face.getSmilingProbability()!=null&&face.getSmilingProbability()<0.3)faceSample.weight+=1;
                if(eyeLeftOpenProp!=null&&eyeLeftOpenProp>0.8&&eyeRightOpenProp!=null&&eyeRightOpenProp>0.8)faceSample.weight+=1;
            }
        }
        faceSample.face=face;
        faceSample.bitmap=bitmap;
        faceSample.boundingBox=boundingBox;
        // A face without a tracking id gets -1.
        faceSample.trackingId=(face.getTrackingId()==null)?-1:face.getTrackingId();
        faceSample.time=System.currentTimeMillis();
        faceSample.faceDirection=faceDirection;
        faceSamples.add(faceSample);
    }
}
