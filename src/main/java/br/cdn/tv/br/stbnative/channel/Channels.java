package br.cdn.tv.br.stbnative.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import br.cdn.tv.br.stbnative.utils.config.Config;
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

// Neste primeiro momento todos os channels ser[ao armazenados em memoria!!
class Channels
{
    /**
     * Log tag shared with the player code so these messages show under the same filter.
     */
    public static final String TAG = "ExoPlayerPlugin";

    /**
     * Channels kept in insertion order; every index used by getChannel and currentChannel is a
     * position in this list, not a channel number.
     */
    CircularList<ChannelDTO> channelList = new CircularList<>();

    // TODO: Corrigir este cache
    private HashMap<Integer, Bitmap> cacheMapLogo = new HashMap<>();

    /**
     * Position in channelList of the channel on screen, not the channel number.
     */
    private int currentChannel;
    private String name;

    private Context context;

    Channels(String name, Context context)
    {
        this.name = name;
        this.context = context;
    }

    public HashMap<Integer, Bitmap> getCacheMapLogo(){
        return this.cacheMapLogo;
    }

    public void addChannel(ChannelDTO channel){
        channelList.add(channel);
    }

    public void removeChannel(ChannelDTO channel){
        channelList.remove(channel);
    }

    public ChannelDTO getChannel(int indice) {
        return channelList.get(indice);
    }

    public void setCurrentChannel(int channel) {
        currentChannel = channel;
    }

    int getCurrentIndex() {
        return currentChannel;
    }

    public ChannelDTO getCurrentChannel() {
        return getChannel(currentChannel);
    }

    /**
     * The reset to 0 is checked before the increment, so the index passed to getChannel is at
     * least 1 here.
     */
    public ChannelDTO nextChannel() {

        if (currentChannel > channelList.size() - 1) {
            currentChannel = 0;
        }

        currentChannel++;
        return getChannel(currentChannel);
    }

    /**
     * Steps back one position; going below 0 wraps to the last position, so from 0 it jumps to
     * size - 1.
     */
    public ChannelDTO previousChannel() {
        currentChannel--;

        if (currentChannel < 0) {
            currentChannel = channelList.size() - 1;
        }

        return getChannel(currentChannel);
    }

    /**
     * Last valid position in the list; -1 when the list is empty.
     */
    public int getLastChannel() {
        return channelList.size() - 1;
    }

    public ArrayList<ChannelDTO> getChannels() {
        return channelList;
    }

    /**
     * Método que cacheia as imagens do logo do canal
     * -- Verifica se o path da imagem não possui http
     */
    public void cacheLogoChannels() {
        // Downloads run on a separate thread because Android rejects network access on the main
        // thread; the map fills one logo at a time, so readers may see it partly filled.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    String baseUrlServer;

                    if (channelList.size() > 0) {

                        baseUrlServer = new Config(context).get(PropertiesEnum.BASE_URL);

                        for (ChannelDTO channel : channelList ) {
                            if (channel.getLogo() != null) {
                                String pathImage = channel.getLogo();
                                // Paths without "http" are taken as relative to BASE_URL and
                                // joined with a "/".
                                if (!pathImage.contains("http")) {
                                   pathImage = baseUrlServer + "/" + channel.getLogo();
                                }
                                // The size suffix is appended to every path, absolute ones
                                // included.
                                pathImage = pathImage.concat("_200_100");
                                // Download Image from URL
                                InputStream input = new URL(pathImage).openStream();
                                // Decode Bitmap
                                Bitmap bitmap =  BitmapFactory.decodeStream(input);

                                // TODO: dar alguma tratativa nessa parte coloquei parcialmente
                                if (bitmap == null){
                                    // Skips only this channel; the channels after it still get
                                    // their logos.
                                    input.close();
                                    continue;
                                }

                                // Fits the logo inside a box 200 wide by 100 high.
                                bitmap = resizeAspectRatio(bitmap,100,200);

                                cacheMapLogo.put(channel.getId(), bitmap);
                                // Fim do cache
                                input.close();
                            }
                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }

            }
        };

        thread.start();
    }

    /**
     * scale = min(newWidth / width, newHeight / height), applied to both axes so proportions are
     * kept. Example: a 400x200 image with (100, 200) gives min(0.5, 0.5) = 0.5, producing
     * 200x100.
     */
    public Bitmap resizeAspectRatio(Bitmap bm, int newHeight, int newWidth)
    {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // compute the scale - needed for aspect ratio - not needed for x and y individually
        float scale = Math.min(((float)newWidth/width),((float)newHeight/height));

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scale, scale);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true);
    }

}
