{"status":"OK","data":[
{"package_name":"it.ixnolix.rewired","link_icona":"https://cloud.gamestudio.example/product/generic/icon_rewired.png","link_store":"market://details?id=it.ixnolix.rewired","ifa_key":"rewired"},
{"package_name":"it.ixnolix.offgrid","link_icona":"https://cloud.gamestudio.example/product/generic/icon_offgrid.png","link_store":"market://details?id=it.ixnolix.offgrid","ifa_key":"offgrid"}
]}
