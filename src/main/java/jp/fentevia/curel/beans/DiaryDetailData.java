/*
 * A data holder for one diary day's detail, built on DailyRecord. It keeps item and brand/category
 * lists, the previous and next dates as strings, a last-update timestamp, and one int per body
 * part. Every member is a plain field with a matching getter and setter, with no validation or
 * conversion, so values come back exactly as they were stored.
 */
package jp.fentevia.curel.beans;

import app.diary.chart.Brand;
import app.diary.chart.Category;
import app.diary.chart.DailyRecord;
import app.diary.chart.EstablishedItem;
import app.diary.chart.UserItem;

import java.util.List;

public class DiaryDetailData extends DailyRecord {

  /**
   * Holds the same element type as userItems but is kept and set separately.
   */
  private List<UserItem> diaryItems;
  private List<Brand> establishedBrands;
  private List<Category> establishedCategories;
  private List<EstablishedItem> establishedItems;
  /**
   * The only field with a non-null default, so it reads as an empty string until set; the other
   * object fields read as null.
   */
  private String lastUpdateDateTime = "";
  /**
   * Kept as raw strings; no date parsing or format check happens here.
   */
  private String nextDate;
  /**
   * Each body-part field is a plain int that reads as 0 until its setter is called.
   */
  private int partAbdomen;
  private int partAnkle;
  private int partArm;
  private int partBack;
  private int partBackScalp;
  private int partCheek;
  private int partChest;
  private int partElbow;
  private int partEye;
  private int partForehead;
  private int partFrontScalp;
  private int partHip;
  private int partKnee;
  private int partLip;
  private int partMouth;
  private int partNeck;
  private int partNose;
  private int partShin;
  private int partShoulder;
  private int partSole;
  private int partThigh;
  private int partWaist;
  private int partWrist;
  private String prevDate;
  private List<UserItem> userItems;

  /**
   * Returns the stored reference itself, so a caller that changes the list also changes this
   * object's contents.
   */
  public List<UserItem> getDiaryItems() {
    return diaryItems;
  }

  public List<Brand> getEstablishedBrands() {
    return establishedBrands;
  }

  public List<Category> getEstablishedCategories() {
    return establishedCategories;
  }

  public List<EstablishedItem> getEstablishedItems() {
    return establishedItems;
  }

  /**
   * Returns "" when no setter call has replaced the default.
   */
  public String getLastUpdateDateTime() {
    return lastUpdateDateTime;
  }

  public String getNextDate() {
    return nextDate;
  }

  /**
   * Each body-part getter returns its field as stored, with no mapping or range check.
   */
  public int getPartAbdomen() {
    return partAbdomen;
  }

  public int getPartAnkle() {
    return partAnkle;
  }

  public int getPartArm() {
    return partArm;
  }

  public int getPartBack() {
    return partBack;
  }

  public int getPartBackScalp() {
    return partBackScalp;
  }

  public int getPartCheek() {
    return partCheek;
  }

  public int getPartChest() {
    return partChest;
  }

  public int getPartElbow() {
    return partElbow;
  }

  public int getPartEye() {
    return partEye;
  }

  public int getPartForehead() {
    return partForehead;
  }

  public int getPartFrontScalp() {
    return partFrontScalp;
  }

  public int getPartHip() {
    return partHip;
  }

  public int getPartKnee() {
    return partKnee;
  }

  public int getPartLip() {
    return partLip;
  }

  public int getPartMouth() {
    return partMouth;
  }

  public int getPartNeck() {
    return partNeck;
  }

  public int getPartNose() {
    return partNose;
  }

  public int getPartShin() {
    return partShin;
  }

  public int getPartShoulder() {
    return partShoulder;
  }

  public int getPartSole() {
    return partSole;
  }

  public int getPartThigh() {
    return partThigh;
  }

  public int getPartWaist() {
    return partWaist;
  }

  public int getPartWrist() {
    return partWrist;
  }

  public String getPrevDate() {
    return prevDate;
  }

  public List<UserItem> getUserItems() {
    return userItems;
  }

  /**
   * Stores the caller's list reference without copying, so later changes the caller makes to that
   * list show up here.
   */
  public void setDiaryItems(List<UserItem> diaryItems) {
    this.diaryItems = diaryItems;
  }

  public void setEstablishedBrands(List<Brand> establishedBrands) {
    this.establishedBrands = establishedBrands;
  }

  public void setEstablishedCategories(List<Category> establishedCategories) {
    this.establishedCategories = establishedCategories;
  }

  public void setEstablishedItems(List<EstablishedItem> establishedItems) {
    this.establishedItems = establishedItems;
  }

  /**
   * Accepts null, which replaces the empty-string default.
   */
  public void setLastUpdateDateTime(String lastUpdateDateTime) {
    this.lastUpdateDateTime = lastUpdateDateTime;
  }

  public void setNextDate(String nextDate) {
    this.nextDate = nextDate;
  }

  /**
   * Each body-part setter accepts any int value, including negative ones; no range is enforced.
   */
  public void setPartAbdomen(int partAbdomen) {
    this.partAbdomen = partAbdomen;
  }

  public void setPartAnkle(int partAnkle) {
    this.partAnkle = partAnkle;
  }

  public void setPartArm(int partArm) {
    this.partArm = partArm;
  }

  public void setPartBack(int partBack) {
    this.partBack = partBack;
  }

  public void setPartBackScalp(int partBackScalp) {
    this.partBackScalp = partBackScalp;
  }

  public void setPartCheek(int partCheek) {
    this.partCheek = partCheek;
  }

  public void setPartChest(int partChest) {
    this.partChest = partChest;
  }

  public void setPartElbow(int partElbow) {
    this.partElbow = partElbow;
  }

  public void setPartEye(int partEye) {
    this.partEye = partEye;
  }

  public void setPartForehead(int partForehead) {
    this.partForehead = partForehead;
  }

  public void setPartFrontScalp(int partFrontScalp) {
    this.partFrontScalp = partFrontScalp;
  }

  public void setPartHip(int partHip) {
    this.partHip = partHip;
  }

  public void setPartKnee(int partKnee) {
    this.partKnee = partKnee;
  }

  public void setPartLip(int partLip) {
    this.partLip = partLip;
  }

  public void setPartMouth(int partMouth) {
    this.partMouth = partMouth;
  }

  public void setPartNeck(int partNeck) {
    this.partNeck = partNeck;
  }

  public void setPartNose(int partNose) {
    this.partNose = partNose;
  }

  public void setPartShin(int partShin) {
    this.partShin = partShin;
  }

  public void setPartShoulder(int partShoulder) {
    this.partShoulder = partShoulder;
  }

  public void setPartSole(int partSole) {
    this.partSole = partSole;
  }

  public void setPartThigh(int partThigh) {
    this.partThigh = partThigh;
  }

  public void setPartWaist(int partWaist) {
    this.partWaist = partWaist;
  }

  public void setPartWrist(int partWrist) {
    this.partWrist = partWrist;
  }

  /**
   * Stored as given, like nextDate; there is no check that it falls before nextDate.
   */
  public void setPrevDate(String prevDate) {
    this.prevDate = prevDate;
  }

  /**
   * Stores the reference as given, just like setDiaryItems.
   */
  public void setUserItems(List<UserItem> userItems) {
    this.userItems = userItems;
  }
}
