/*
 * Bean for a book as the back end describes it. fastjson fills the private fields through their
 * setters and writes the public ones directly, since those have no accessors. Ids, prices, grade
 * and status are held as strings, so a reader must parse any number itself, and comparisons work
 * on the string form.
 */
package com.calsatro.phonetic.book;

/** An answer of the back end, read and written by fastjson. */
public class Book {
    private String id;
    private String name;
    private String grade;
    private String semester;
    private String publisher;
    private String photo;
    /**
     * price and sale_price are strings; a missing key leaves null, not zero.
     */
    private String price;
    private String sale_price;
    private String ad_info;
    private String detail;
    private String status;
    /**
     * has_diandu and the public has_ fields are strings, not booleans, and are compared as text.
     */
    private String has_diandu;
    /**
     * The only boolean field; a missing key leaves it false.
     */
    private boolean active;
    /**
     * Public fields without accessors; fastjson fills them from keys of the same name, or they
     * stay null.
     */
    public String has_textbook;
    public String has_exer;
    public String photourl;
    public String has_spoken;
    public String has_notes;
    public String has_gh;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getSemester() {
        return semester;
    }

    public void setSemester(String semester) {
        this.semester = semester;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSale_price() {
        return sale_price;
    }

    public void setSale_price(String sale_price) {
        this.sale_price = sale_price;
    }

    public String getAd_info() {
        return ad_info;
    }

    public void setAd_info(String ad_info) {
        this.ad_info = ad_info;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHas_diandu() {
        return has_diandu;
    }

    public void setHas_diandu(String has_diandu) {
        this.has_diandu = has_diandu;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
