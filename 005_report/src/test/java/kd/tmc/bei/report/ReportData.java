package kd.tmc.bei.report;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;

/** Two orgs (Sub under Group), three accounts, CNY and USD with a rate of 7, balances. */
final class ReportData {

    static void load() {
        Store.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        Store.loadJson("{'bos_org':[{'id':100,'number':'A','name':'Group','fisbankroll':true},"
                + "{'id':200,'number':'B','name':'Sub','parent':100}],"
                + "'perm_userorg':[{'user':1,'org':100},{'user':1,'org':200}],"
                + "'cas_cashmgtinit':[{'org':100,'isfinishinit':true,'currency':1}],"
                + "'bd_currency':[{'id':1,'name':'CNY'},{'id':2,'name':'USD'}],"
                + "'bd_exrate':[{'fromcurrency':2,'tocurrency':1,'rate':7.0,'effectdate':'2024-01-01'}],"
                + "'bd_finorginfo':[{'id':500,'name':'Bank X'},{'id':600,'name':'Bank Y'}],"
                + "'bd_accountbanks':[{'id':11,'org':100,'company':100,'bank':500,'bankaccountnumber':'A-1'},"
                + "{'id':12,'org':200,'company':200,'bank':500,'bankaccountnumber':'B-1'},"
                + "{'id':13,'org':200,'company':200,'bank':600,'bankaccountnumber':'B-2'}],"
                + "'bei_bankbalance':["
                + "{'company':100,'accountbank':11,'bank':500,'currency':1,'bizdate':'2024-01-02','amount':100.00,'valibalance':100.00,'lstbalance':90.00},"
                + "{'company':200,'accountbank':12,'bank':500,'currency':2,'bizdate':'2024-01-01','amount':8.00,'valibalance':8.00,'lstbalance':5.00},"
                + "{'company':200,'accountbank':12,'bank':500,'currency':2,'bizdate':'2024-01-02','amount':10.00,'valibalance':10.00},"
                + "{'company':200,'accountbank':13,'bank':600,'currency':1,'bizdate':'2024-01-01','amount':50.00,'valibalance':50.00,'lstbalance':40.00}]}");
    }

    private ReportData() {
    }
}
