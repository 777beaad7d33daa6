package com.example.mysql;

import com.example.mysql.Estructura.CResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The station server's calls made through Retrofit, relative to CGlobals.url.
 */
public interface ApiService {

    @POST("obtener_licencia.php")
    Call<CResponse> getLic();

    @FormUrlEncoded
    @POST("obtener_fin_transaccion_bt.php")
    Call<CResponse> getEndTransaccionBT(@Field("id_aplicacion") int id_aplicacion);

    @FormUrlEncoded
    @POST("obtener_ticket_imprimir.php")
    Call<CResponse> getTicketImprimir(@Field("id_aplicacion") int id_aplicacion);

    @FormUrlEncoded
    @POST("obtener_ticket_transaccion.php")
    Call<CResponse> getTicketTransaccionId(@Field("id_transaccion") int id_transaccion);

    @FormUrlEncoded
    @POST("obtener_ticket_transaccion_remota.php")
    Call<CResponse> getTicketTransaccionIdRemota(@Field("id_transaccion") int id_transaccion);
}
