package it.solverex.FindMyCar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.StringTokenizer;

/**
 * Builds one list row per entry of result, where each entry has the form "number=instruction" as
 * produced by DirectionList.prendiValoriMaps.
 */
public class AdapterDirections extends BaseAdapter
{
    String[] result;
    Context context;
    /**
     * Set by the constructor from the adapter's own context, through which getView inflates and
     * loads images.
     */
    private LayoutInflater inflater = null;

    public AdapterDirections(DirectionList directionList, String[] result) {
        this.result = result;//salvo l'array a stringhe da visualizzare
        context = directionList; //salvo il contesto
        //inizializzo il servizio che fa l'inflate (parsing del file xml)
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        //ritorna il numero di elementi della lista (array di stringhe)
        return result.length;
    }

    @Override
    public Object getItem(int position) {
        //ritorna la posizione dell'elemento
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    //questa è la funzione che trasforma l'array di stringhe in oggetti View, con
    //tutta la formattazione grafica poi comandata nel file layout_list.xml
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //viene istanziato un oggetto della classe holder (l'oggetto che contiene dei puntatori
        //ai singoli elementi della riga come immagine e testo
        Holder holder=new Holder();
        //viene creato il view che poi si deve visualizzare, il View holder sopra ci serviva come
        //riferimento per modificare i singoli elementi del singolo item della lista

        View rowView = inflater.inflate(R.layout.layout_list, null);

        //per ogni riga si popolano gli elementi all'interno
        holder.tv=rowView.findViewById(R.id.textDirectionList);
        holder.txtNumber=rowView.findViewById(R.id.textDirectionNumber);
        holder.imageArrow=rowView.findViewById(R.id.imageDirectionArrow);
        //separo il numero del passo dall'indicazione
        StringTokenizer token = new StringTokenizer(result[position], "=");

        String primoToken = token.nextToken ();
        // An entry with no text after "=" gets an empty instruction. Any text after a second "="
        // is dropped.
        String secondoToken= token.hasMoreTokens() ? token.nextToken () : "";

        holder.txtNumber.setText(primoToken);
        holder.tv.setText(secondoToken);
        // imposta l'immagine
        Bitmap immagine;
        // The checks run in order and the first match wins, so an instruction mentioning both a
        // left turn and a roundabout shows the left arrow. Anything unmatched falls back to the up
        // arrow.
        if (secondoToken.contains("Svolta a sinistra")) {
            immagine = BitmapFactory.decodeResource(inflater.getContext().getResources(), R.mipmap.arrow_left);
            holder.imageArrow.setImageBitmap(immagine);
        }
        else if (secondoToken.contains("Svolta a destra")) {
            immagine = BitmapFactory.decodeResource(inflater.getContext().getResources(), R.mipmap.arrow_right);
            holder.imageArrow.setImageBitmap(immagine);
        }
        else if (secondoToken.contains("rotonda")) {
            immagine = BitmapFactory.decodeResource(inflater.getContext().getResources(), R.mipmap.circular_arrows);
            holder.imageArrow.setImageBitmap(immagine);
        }
        else{
            immagine = BitmapFactory.decodeResource(inflater.getContext().getResources(), R.mipmap.arrow_up);
            holder.imageArrow.setImageBitmap(immagine);
        }

        //restituisco il view corrente per la riga della lista
        return rowView;
    }

    //classe contenitore per tenere i puntatori a tutti i componenti della riga
    public class Holder
    {
        TextView txtNumber;//puntatore al numero dell'elemento
        ImageView imageArrow;      //puntatore all'immagine dell'elemento
        TextView tv;
    }
}
