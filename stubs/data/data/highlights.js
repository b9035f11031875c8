window.KS_HIGHLIGHTS = {"items": [{"fixture": "Hertha BSC - VfL Bochum", "videoId": "hl-0001"}]};
