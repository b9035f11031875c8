window.KS_CRESTS = [["Hertha BSC", "/data/crests/hertha.png"]];
