/*
 * Plain data holder for one chat message: its text, sent and seen dates, sender and receiver ids,
 * seen and deletion markers, media and image, voice data, coin envelope or request details,
 * objectId and client_uuid. The ten-argument constructor fills only the core text and media
 * fields. Voice, coin, client_uuid and objectId values are filled through setters afterwards. The
 * class does no validation or copying. MessageViewModel.consumeEcho reads chat_message,
 * chat_receiver and chat_datesent from it to match server echoes against pending temps.
 */
package com.talrivex.xcodedevelopers.Message;

import java.util.Date;

/**
 * Getters and setters store and return references directly, so a Date obtained from a getter and
 * then modified also changes the message.
 */
public class MessagesClass {

    // ── Chat fields ──────────────────────────────────────────────────────────
    private Date   chat_datesent;
    /**
     * Stays null until a seen date is given through the constructor or setChat_dateseen.
     */
    private Date   chat_dateseen;
    private String chat_sender;
    private String chat_receiver;
    private String chat_message;
    private String chat_seenchat;
    private String delete_sender;
    private String delete_receiver;

    private String chat_media;

    /**
     * Only setClient_uuid assigns this field; neither constructor does.
     */
    private String client_uuid;

    private String chat_image;

    // ── Voice ───────────────────────────────────────────────────────────────
    private String chat_voice;
    private String chat_waveform;
    /**
     * Defaults to 0 when it is never set, for example on text-only messages.
     */
    private int    chat_duration_sec;

    // ── Coin envelope / request ─────────────────────────────────────────────
    private boolean is_coin_envelope;
    private boolean is_coin_request;
    private String envelope_id;
    /**
     * The amount and fee fields are plain ints with no range or sign check, and they default to 0.
     */
    private int envelope_amount;
    private String envelope_status;
    private int envelope_fee;
    private String request_id;
    private String request_status;
    private int request_amount;
    /**
     * Set only through setObjectId; consumeEcho matches on text, receiver and sent time, not on
     * this id.
     */
    private String objectId;


    // ── Constructor ───────────────────────────────────────────────────────
    public MessagesClass(Date chat_datesent,
                         Date chat_dateseen,
                         String chat_sender,
                         String chat_receiver,
                         String chat_message,
                         String chat_seenchat,
                         String delete_sender,
                         String delete_receiver,
                         String chat_media,
                         String chat_image) {

        // Only these ten fields are assigned here; voice, coin, client_uuid and objectId keep
        // their defaults of null, 0 or false.
        this.chat_datesent      = chat_datesent;
        this.chat_dateseen      = chat_dateseen;
        this.chat_sender        = chat_sender;
        this.chat_receiver      = chat_receiver;
        this.chat_message       = chat_message;
        this.chat_seenchat      = chat_seenchat;
        this.delete_sender      = delete_sender;
        this.delete_receiver    = delete_receiver;

        this.chat_media         = chat_media;

        this.chat_image         = chat_image;

    }

    /**
     * Leaves every field at null, 0 or false, so callers must fill the message through setters.
     */
    public MessagesClass() {}

    // ── Getters ───────────────────────────────────────────────────────────
    public Date getChat_datesent()       { return chat_datesent; }
    public Date getChat_dateseen()       { return chat_dateseen; }
    public String getChat_sender()       { return chat_sender; }
    public String getChat_receiver()     { return chat_receiver; }
    public String getChat_message()      { return chat_message; }
    public String getChat_seenchat()     { return chat_seenchat; }
    public String getDelete_sender()     { return delete_sender; }
    public String getDelete_receiver()   { return delete_receiver; }

    public String getChat_media()        { return chat_media; }

    public String getChat_image()        { return chat_image; }

    public String getChat_voice()        { return chat_voice; }
    public String getChat_waveform()     { return chat_waveform; }
    public int getChat_duration_sec()    { return chat_duration_sec; }

    public String getClient_uuid()       { return client_uuid; }

    public boolean isIs_coin_envelope() { return is_coin_envelope; }
    public boolean isIs_coin_request() { return is_coin_request; }
    public String getEnvelope_id() { return envelope_id; }
    public int getEnvelope_amount() { return envelope_amount; }
    public String getEnvelope_status() { return envelope_status; }
    public int getEnvelope_fee() { return envelope_fee; }
    public String getRequest_id() { return request_id; }
    public String getRequest_status() { return request_status; }
    public int getRequest_amount() { return request_amount; }
    public String getObjectId() { return objectId; }


    // ── Setters ───────────────────────────────────────────────────────────
    public void setChat_datesent(Date chat_datesent)       { this.chat_datesent = chat_datesent; }
    /**
     * Stores the given Date reference without a copy; null is accepted and means no seen date.
     */
    public void setChat_dateseen(Date chat_dateseen)       { this.chat_dateseen = chat_dateseen; }
    public void setChat_sender(String chat_sender)       { this.chat_sender = chat_sender; }
    public void setChat_receiver(String chat_receiver)     { this.chat_receiver = chat_receiver; }
    public void setChat_message(String chat_message)      { this.chat_message = chat_message; }
    public void setChat_seenchat(String chat_seenchat)     { this.chat_seenchat = chat_seenchat; }
    public void setDelete_sender(String delete_sender)     { this.delete_sender = delete_sender; }
    public void setDelete_receiver(String delete_receiver)   { this.delete_receiver = delete_receiver; }

    public void setChat_media(String chat_media)        { this.chat_media = chat_media; }

    public void setChat_image(String chat_image)        { this.chat_image = chat_image; }

    public void setChat_voice(String chat_voice)        { this.chat_voice = chat_voice; }
    public void setChat_waveform(String chat_waveform)  { this.chat_waveform = chat_waveform; }
    /**
     * Accepts any int, including negative values, with no check.
     */
    public void setChat_duration_sec(int v) { this.chat_duration_sec = v; }

    public void setClient_uuid(String client_uuid)      { this.client_uuid = client_uuid; }

    /**
     * Setting one coin flag does not clear the other.
     */
    public void setIs_coin_envelope(boolean v) { this.is_coin_envelope = v; }
    public void setIs_coin_request(boolean v) { this.is_coin_request = v; }
    public void setEnvelope_id(String v) { this.envelope_id = v; }
    /**
     * Stored exactly as given; envelope_amount and envelope_fee are independent values that no
     * setter keeps consistent with each other.
     */
    public void setEnvelope_amount(int v) { this.envelope_amount = v; }
    public void setEnvelope_status(String v) { this.envelope_status = v; }
    public void setEnvelope_fee(int v) { this.envelope_fee = v; }
    public void setRequest_id(String v) { this.request_id = v; }
    public void setRequest_status(String v) { this.request_status = v; }
    public void setRequest_amount(int v) { this.request_amount = v; }
    public void setObjectId(String v) { this.objectId = v; }

}
