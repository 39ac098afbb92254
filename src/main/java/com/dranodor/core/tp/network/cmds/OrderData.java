package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.Position;

import java.io.Serializable;

/**
 * Pickup and destination, each given both as coordinates and as an address; nothing here keeps the
 * pairs consistent.
 */
public class OrderData  implements Serializable
{

    private static final long serialVersionUID = 2755573056640537189L;
    
    public Position POS_FROM;  // Координаты точки откуда необходимо подать такси
    
    public Position POS_TO;    // Координаты точки куда необходимо доставить клиента
    
    public Addr ADDR_FROM; // Адрес откуда необходимо подать такси
    
    public Addr ADDR_TO;		// Адрес куда необходимо доставить клиента

}
