package br.cdn.tv.br.stbnative.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.cdn.tv.br.stbnative.MainActivity;
import br.cdn.tv.br.stbnative.R;

import com.google.android.material.internal.ContextUtils;

/**
 * Builds the left-side menu inside menuView: a top bar, either a page of up to 10 channels or the
 * configuration list, and a bottom bar.
 */
public class Menu {

    Channels channels;
    Context context;

    // cor principal do menu (cor do fundo quando não em foco ou caracteres quando em foco) formato #rgb
    private final String PRIMARY_COLOR = "#202529";
    // cor secundaria do menu (cor do fundo quando em foco ou caracteres quando não em foco) formato #rgb
    private final String SECONDARY_COLOR = "#9fbfdf";

    // na barra de versão e nome de usuário este é a cor de fundo
    private final String PRIMARY_COLOR_TOP = "#000000";
    // na barra de versão e nome de usuário este é a cor dos caracteres
    private final String SECONDARY_COLOR_TOP = "#ffffff";

    /**
     * Values of currentTop; the top bar cycles between these two menus.
     */
    private final int CHANNEL_MENU = 0;
    private final int CONFIGURATION_MENU = 1;

    private final int QTY_CONFIGURATION_ITENS = 2;

    Configuration[] configurationItens;

    /**
     * Pages are 1-based and hold 10 channels each; items are channel positions. selectedItem equal
     * to firstItem - 1 or lastItem + 1 means the top bar is selected.
     */
    int currentMenuPage;
    int firstMenuPage;
    int firstTop;
    int firstItem;
    int lastItem;
    int lastTop;
    int currentTop;
    int lastMenuPage;
    int selectedItem;

    // Usado quando o menu de qualidade estiver ativo, desta forma se pressionar repetidamente para direita/esquerda
    // pode ser alterado as opções de qualidade. (MAX/HIGH/...)
    int qualityId;

    // TODO acrescentar estes valores em uma configuração de properties do app
    // cada dispositivo tem uma medida diferente da largura da tela, então a aplicação pode ser carregada em todas medidas

    int widthTotal;
    int widthMain;
    int widthArrow;
    int widthBottomArrow;
    int widthBottomVersion;

    LinearLayout menuView;


    Menu(Channels channels, Context context){
        this.context = context;
        this.channels = channels;

        initWidths();
        initMenu();
    }

    public void initMenu(){
        this.menuView = new LinearLayout(context);
        this.menuView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthTotal, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.menuView.setLayoutParams(params);
        this.menuView.setHorizontalGravity(Gravity.LEFT);
        this.menuView.setVerticalGravity(Gravity.CENTER);
        this.menuView.setOrientation(LinearLayout.VERTICAL);

        // Bounds for currentTop, matching CHANNEL_MENU and CONFIGURATION_MENU.
        firstTop = 0;
        lastTop = 1;

        // Inicia o array de configuração possível e define os nomes das configurações e se são item com operação extra
        // como por exemplo ao fechar o menu, quando true fecha todo o menu se false volta ao menu principal!
        configurationItens = new Configuration[QTY_CONFIGURATION_ITENS];
        // Configurações atuais: Qualidade e Logout
        configurationItens[0] = new Configuration(1,"Qualidade",false, true);
        configurationItens[1] = new Configuration(2,"Logout",false, true);
    }

    public void initChannels(){
        // Define o tamanho total de canais e calcula o total de canais visiveis
        lastMenuPage = (channels.getLastChannel() + 1 ) / 10;
        if ((channels.getLastChannel() + 1 ) % 10 > 0){
            lastMenuPage++;
        }

        firstMenuPage = 1;
        // Page holding the current channel: position 15 gives page 2.
        currentMenuPage = (channels.getCurrentIndex() / 10) + 1;

        selectedItem = channels.getCurrentIndex();
    }

    public LinearLayout getMenuView() {
        return menuView;
    }

    private void initWidths() {

        int densityDpi = this.context.getResources().getDisplayMetrics().densityDpi;

        // Widths are picked by exact densityDpi value; any density not listed falls to the default
        // set.
        switch (densityDpi){
            case 160:
                widthTotal = 500;
                widthMain = 300;
                widthArrow = 100;
                widthBottomArrow = 150;
                widthBottomVersion = 350;
                break;
            case 213:
            case 240:
                widthTotal = 750;
                widthMain = 400;
                widthArrow = 125;
                widthBottomArrow = 300;
                widthBottomVersion = 450;
                break;
            case 320:
                widthTotal = 950;
                widthMain = 500;
                widthArrow = 225;
                widthBottomArrow = 400;
                widthBottomVersion = 550;
                break;

            default:
                widthTotal = 500;
                widthMain = 400;
                widthArrow = 100;
                widthBottomArrow = 150;
                widthBottomVersion = 350;
                break;
        }

    }

    private TextView createItem(int gravity,String text, int width, String backgroundColor, String textColor){

        TextView arrowItem = new TextView(this.context);
        // Color.parseColor throws IllegalArgumentException on a malformed color string.
        arrowItem.setTextColor(Color.parseColor(textColor));
        arrowItem.setBackgroundColor(Color.parseColor(backgroundColor));
        arrowItem.setTextSize(30);
        arrowItem.setText(text);
        arrowItem.setPadding(25,5,25,5);
        arrowItem.setLayoutParams(new TableRow.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        arrowItem.setGravity(gravity);

        return arrowItem;
    }

    private TextView createItem(int gravity,String text, int width, String backgroundColor, String textColor, int textSize){

        TextView item = createItem(gravity,text,width,backgroundColor, textColor);
        item.setTextSize(textSize);

        return item;
    }

    private void setTrParams(TableRow tr, String backgroundColor){
        tr.setBackgroundColor(Color.parseColor(backgroundColor));
        tr.setPadding(25,5,25,5);
        tr.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tr.setGravity(Gravity.CENTER);
    }

    public void addTop(String text, String backgroundColor, String textColor){

        // Metodo criando inicialmente com linha e depois sendo jogada para LinearLayout,
        // revisar se não utilizar mais linhas
        TextView arrowLeft = createItem(Gravity.LEFT,"◀", widthArrow, backgroundColor, textColor);
        TextView middle = createItem(Gravity.CENTER, text, widthMain, backgroundColor, textColor);
        TextView arrowRight = createItem(Gravity.RIGHT,"▶", widthArrow, backgroundColor, textColor);

        TableRow tr1 = new TableRow(this.context);

        setTrParams(tr1,backgroundColor);

        tr1.addView(arrowLeft);
        tr1.addView(middle);
        tr1.addView(arrowRight);

        this.menuView.addView(tr1);
    }

    private View createTileMenuWithImage(Context context, ChannelDTO channel, Channels channels,
                                         String  backgroundColor, String textColor) {

        // The logo is null until the background download has cached it; the ImageView then shows
        // no image.
        Bitmap bmp = channels.getCacheMapLogo().get(channel.getId());

        // Vamos reaproveitar o layout do lineChannel que já esta criado como item
        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflator.inflate(R.layout.menu_left, this.menuView, false);
        view.setBackgroundColor(Color.parseColor(backgroundColor));

        ImageView img = view.findViewById(R.id.img_channel_logo);

        img.setImageBitmap(bmp);

        TextView titleTextView = view.findViewById(R.id.tv_channel);

        // The text color is applied only when both colors are given.
        if(backgroundColor != null && textColor != null){
            titleTextView.setTextColor(Color.parseColor(textColor));
        }

        titleTextView.setText( channel.getNumber() + ". " + channel.getName());

        return view;
    }
    // Parte inferior do menu para mostrar a versão!
    // No Futuro no lugar dos "▲▼" precisa ser substituido para imagens de controles
    public TableRow addBottomMenu(String version, String commands){

        TextView item1 = createItem(Gravity.CENTER,version, widthBottomVersion, "#000000", "#ffffff",25);
        TextView item2 = createItem(Gravity.CENTER,commands, widthBottomArrow, "#000000", "#ffffff",25);

        TableRow tr = new TableRow(this.context);
        tr.setBackgroundColor(Color.parseColor("#202529"));
        tr.addView(item1);
        tr.addView(item2);

        return tr;
    }


    public void createMenuChannelList(){
        // Inclusive range; firstItem and lastItem must already be set by updateMenuPage for the
        // current page.
        for (int i = firstItem;i <= lastItem; i++){
            ChannelDTO channel = channels.getChannel(i);

            String backgroundColor = PRIMARY_COLOR;
            String textColor = SECONDARY_COLOR;

            if (i == selectedItem){
                backgroundColor = SECONDARY_COLOR;
                textColor = PRIMARY_COLOR;
            }

            this.menuView.addView(createTileMenuWithImage(context, channel, channels, backgroundColor, textColor));
        }
    }

    public void createConfigurationItemList(String qualityName){

        int i = 0;

        for (Configuration configuration : configurationItens){

            TextView textView = new TextView(context);

            // In the configuration menu selectedItem is the position in configurationItens, set to
            // 0 by updateMenuPage.
            if (i == selectedItem){
                textView.setTextColor(Color.parseColor(PRIMARY_COLOR));
                textView.setBackgroundColor(Color.parseColor(SECONDARY_COLOR));
            }else{
                textView.setTextColor(Color.parseColor(SECONDARY_COLOR));
                textView.setBackgroundColor(Color.parseColor(PRIMARY_COLOR));
            }

            textView.setTextSize(25);

            // Item number 1 is quality; a fresh view id is generated on every rebuild and kept in
            // qualityId so the quality text can be found and changed later.
            if (configuration.number == 1){
                textView.setText(configuration.name + ": " + qualityName);
                qualityId = View.generateViewId();
                textView.setId(qualityId);
            } else{
                textView.setText(configuration.name);
            }

            textView.setPadding(25, 5, 25, 5);
            textView.setLayoutParams(new RelativeLayout.LayoutParams(widthTotal, ViewGroup.LayoutParams.WRAP_CONTENT));
            this.menuView.addView(textView);

            i++;
        }
    }


    // Parte inferior do menu de configuração para mostrar os comandos!
    // No Futuro no lugar dos "▲▼" precisa ser substituido para imagens de controles
    public TextView createBottomConfiguration( String commands){

        TextView textView = new TextView(this.context);
        textView.setTextColor(Color.parseColor(SECONDARY_COLOR_TOP));
        textView.setBackgroundColor(Color.parseColor(PRIMARY_COLOR_TOP));
        textView.setTextSize(25);
        textView.setText(commands);
        textView.setPadding(25, 5, 25, 5);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(widthTotal,ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);

        return textView;
    }

    public void nextTop(){

        currentTop++;

        if (currentTop > lastTop){
            currentTop = firstTop;
        }
    }

    public void previousTop(){

        currentTop--;

        if (currentTop < firstTop){
            currentTop = lastTop;
        }
    }

    public int getCurrentTop(){
        return currentTop;
    }

    /**
     * Selection may step one past the first item, meaning the top bar; one step further wraps to
     * the last item.
     */
    public void previousItem(){
        selectedItem--;
        if (selectedItem < firstItem - 1){
            selectedItem = lastItem;
        }
    }

    /**
     * Selection may step one past the last item, meaning the top bar; one step further wraps to
     * the first item.
     */
    public void nextItem(){
        selectedItem++;
        if (selectedItem > lastItem + 1){
            selectedItem = firstItem;
        }
    }

    /**
     * Pages wrap: before the first page comes the last.
     */
    public void previousPage(){
        currentMenuPage--;
        if (currentMenuPage < firstMenuPage){
            currentMenuPage = lastMenuPage;
        }
    }

    public void nextPage(){
        currentMenuPage++;
        if (currentMenuPage > lastMenuPage){
            currentMenuPage = firstMenuPage;
        }
    }

    public int getCurrentItem(){
        return selectedItem;
    }

    /**
     * True when the selection sits just outside the item range, which is how the top bar is marked
     * selected.
     */
    public boolean topSelected(){
        return (((firstItem - 1) == selectedItem)||(selectedItem == lastItem + 1));
    }

    public void updateMenuPage(boolean save){
        // With the top bar selected in the channel menu, page bounds are rebuilt from the channel
        // count and the page is moved to the one holding the current channel.
        if (topSelected() && currentTop == CHANNEL_MENU){
            lastItem = channels.getLastChannel();
            lastMenuPage = (channels.getLastChannel() + 1) / 10;
            if ((channels.getLastChannel() + 1 ) % 10 > 0){
                lastMenuPage++;
            }

            firstMenuPage = 1;
            currentMenuPage = (channels.getCurrentIndex() / 10) + 1;
        }

        switch (currentTop){
            case CHANNEL_MENU:
                // Page 3 gives firstItem 20 and lastItem 29; the last page instead ends at the
                // last channel, so it may hold fewer than 10.
                firstItem = (currentMenuPage - 1 ) * 10;
                // Validamos se é a ultima página que pode exibir menos itens
                // Deste modo tratamos o ultimo item
                if(currentMenuPage == lastMenuPage){
                    lastItem = channels.getLastChannel();
                }else {
                    lastItem = (currentMenuPage * 10) - 1;
                }

                // When saving, the selection moves to the first item of the page.
                if(save){
                    selectedItem = firstItem;
                }

                break;
            case CONFIGURATION_MENU:
                // Seta a opção dos itens para iniciar na primeira opção ("Qualidade"), quanto
                // o menu de conf for aberto.
                currentMenuPage = firstMenuPage = 1;
                firstItem = selectedItem = 0;
                lastItem = 1;
                break;
        }
    }

    private void createTopMenu(){
        // Define o Top menu
        int size = channels.getChannels().size();

        String nameTop;
        switch (currentTop){
            case CHANNEL_MENU:
                nameTop = "("+ size +") Canais";
                break;
            case CONFIGURATION_MENU:
                nameTop = "Configurações";
                break;
            default:
                nameTop = "Problema";
        }

        // The top bar uses inverted colors while it is selected.
        if (topSelected()){
            addTop(nameTop,"#9fbfdf","#000000");
        }else {
            addTop(nameTop,"#000000","#9fbfdf");
        }
    }

    public void showChannelsMenu( String text, String qualityName){

        createTopMenu();
        switch (getCurrentTop()){
            case CHANNEL_MENU:
                // The channel list is drawn only while MainActivity reports the menu as open; the
                // cast requires the context to belong to MainActivity.
                if (((MainActivity)ContextUtils.getActivity(context)).getMenuStatus()) {
                    createMenuChannelList();
                }
                break;
            case CONFIGURATION_MENU:
                createConfigurationItemList(qualityName);
                menuView.addView(createBottomConfiguration(text));
                break;
        }

        this.show();
    }

    public void hide(){
        // INVISIBLE keeps the menu's layout space, unlike the GONE set when the menu is created.
        menuView.setVisibility(View.INVISIBLE);
    }

    public void show(){
        menuView.setVisibility(View.VISIBLE);
    }
}
