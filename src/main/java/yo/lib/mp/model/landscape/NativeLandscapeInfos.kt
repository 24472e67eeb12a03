/*
 * Registers a fixed set of built-in landscapes. Each entry of DESCRIPTIONS wraps a hand-written
 * JSON-like text. load turns every entry into an info object, adjusts the trial settings for two
 * ids, and hands each result to LandscapeInfoCollection in array order. The texts are built once,
 * when the object is first initialized, while the info objects are created anew on every load
 * call. The object holds no mutable state of its own, so the lasting effect of load lives in the
 * collection.
 */
package yo.lib.mp.model.landscape

import rs.core.MpLogger

/**
 * As a Kotlin object there is exactly one instance, created on first access to a non-const member.
 * That first access runs the DESCRIPTIONS initializer, which allocates all eleven description
 * objects and runs trimIndent on every text before load can start.
 */
object NativeLandscapeInfos {
    /**
     * Built-in landscapes reach LandscapeInfoCollection only through this method, and nothing in
     * this object calls it. A second call builds fresh info objects from the same texts and puts
     * them again; what a repeated put with an existing id does is decided by
     * LandscapeInfoCollection.
     */
    fun load() {
        // Iterates in array order, Classic first and Sky last, so the puts happen in that order.
        // The entries differ in shape: only Classic, Village and Ocean give both portrait and
        // landscape blocks, and Sky gives neither and has no horizonLevel. hudConflictLevel
        // appears only for Town, Americana and Station, yMaxPan only for Village (350) and Ocean
        // (150), and propertiesUi only for Village and Ocean.
        for (description in DESCRIPTIONS) {
            // If createInfo throws for one text, the exception leaves load: earlier entries are
            // already in the collection and later ones are never created. In several texts the
            // portrait pivot x is half the width, for example Town 1786 / 2 = 893 and Americana
            // 1800 / 2 = 900. Valley (570 of 1280) and Pagoda (680 of 1280) sit off centre, and
            // every undisclosedSize has height 0.
            val info = description.createInfo()
            // Matching uses the id field from the text, not the name field. For example, the
            // Pagoda entry carries the id com.yowindow.oriental, so a check against a name would
            // never match.
            if ("com.yowindow.station" == info.id) {
                // Overrides whatever createInfo set. Because the assignment happens before put,
                // the info handed to the collection already carries the seven-day value.
                info.trialDaysCounter = 7
                // Forced to false alongside the counter; no other id in the loop touches either
                // property, so those keep what createInfo produced.
                info.isRewardedTrial = false
            }
            // Same override as the station block. One info has a single id, so at most one of
            // these two blocks runs per iteration. Ocean is also the only entry with a water block
            // and a surpriseMenuUi list, and its water values are plain JSON numbers rather than
            // quoted strings.
            if ("com.yowindow.ocean" == info.id) {
                // Neither the station text nor the ocean text mentions a trial, so changing these
                // values means editing the loop, not the JSON.
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }
            if (info.id == "com.yowindow.village2") {
                MpLogger.rd
            }
            // Runs for every description, overridden or not. Infos are handed over one at a time,
            // so the collection already holds the earlier entries while later ones are still being
            // created.
            LandscapeInfoCollection.put(info)
        }
    }

    /**
     * Eleven texts, one per built-in landscape, in a loose JSON form: many keys are unquoted, most
     * numbers are written as strings, and about values contain real line breaks. trimIndent strips
     * the common leading whitespace, here the 28 spaces before the opening brace and before the
     * credit lines, so the about text has no indent after its first line. Blank lines, as in the
     * Village actions list, don't count toward that minimum. A raw string does not process
     * backslash escapes, so the Ocean emoji values use a template to insert characters from
     * ordinary escaped literals.
     */
    private val DESCRIPTIONS = arrayOf(NativeLandscapeDescription("""
                            {
                                name:"Classic", 
                                type:"plugin", 
                                id:"com.yowindow.village",
                                width:"960", 
                                height:"960", 
                                horizonLevel:"545",
                                "overlayCopyrightBar": "true",
                            	portrait:{
                            		pivot:{
                            			x:"420",
                            			y:"720"
                            		},
                            		undisclosedSize: {
                            			width:"540",
                            			height:"0"
                            		}
                            	},
                                landscape: {
                                    pivot:{
                            			x:"480",
                            			y:"720"
                            		},
                                    undisclosedSize: {
                                        width:"960",
                                        height:"0"
                                    }
                                },
                            about:"(C) Acme Studio
                            Art: Jon Doe
                            Programming: Sam Coder"
                            }
                            """.trimIndent()),
        NativeLandscapeDescription("""
                            {
                                name: "Town", 
                                type: "plugin", 
                                id: "com.yowindow.town",
                                width: "1786", 
                                height: "1200", 
                                horizonLevel: "388",
                                hudConflictLevel : "731",
                                "overlayCopyrightBar": "true",
                                about: "(C) Acme Studio
                            Art: Mia Painter, Jon Doe, Leo Sketch, Ada Brush
                            Programming: Sam Coder",
                            	portrait:{
                            		pivot:{
                            			x:"893",
                            			y:"748"
                            		},
                            		undisclosedSize: {
                            			width:"800",
                            			height:"0"
                            		}
                            	}
                            }
                            """.trimIndent()),
        NativeLandscapeDescription("""
                            {
                                name:"Village", 
                                type:"plugin", 
                                id:"com.yowindow.village2",
                                width:"960", 
                                height:"960", 
                                horizonLevel:"650",
                                yMaxPan:"350",
                                yMinPan:"180",
                                "overlayCopyrightBar": "true",
                            	portrait:{
                            		pivot:{
                            			x:"450",
                            			y:"750"
                            		},
                            		undisclosedSize: {
                            			width:"310",
                            			height:"0"
                            		}
                            	},
                                landscape:{
                            		pivot: {
                            			x: "480",
                            			y:"750"
                                    },
                                    undisclosedSize: {
                                        width:"520",
                                        height:"0"
                                    }
                                },
                                    "propertiesUi": [
                                        {
                                            "type": "checkBox",
                                            "id": "show_nav_graph",
                                            "label": "Navigation graph",
                                            "default": "false",
                                            "development": "true"
                                        },
                                        {
                                            "type": "checkBox",
                                            "id": "show_mood_indicator",
                                            "label": "Mood indicator",
                                            "default": "false",
                                            "development": "true"
                                        },
                                        {
                                            "type": "checkBox",
                                            "id": "show_foreground",
                                            "label": "Foreground",
                                            "default": "true",
                                            "development": "true"
                                        }
                                    ]
                                    ,
                                    "actions": [
                                        "#1",
                                        "#2",
                                        "#test_grandpa",
                                        "#test_grandma",
                                        "#test_dog",
                                        "#test_cat",
                                        "#test_horse",
                                        "#test_cow",

                                        "moroz",
                                        "santa",

                                        "mouse",
                                        "@baba_yaga",
                                        "@witch",
                                        "@gorynych",
                                        "@dragon",
                                        "cat_boots",
                                        "#crow",
                                        "#pigeon",
                                        "sparrow",

                                        "@ufo_cat",
                                        "@ufo_dog",

                                        "@ufo_flight",
                                        "@ufo_cow",
                                        "@ufo_grandpa",
                                        "@ufo_alien",

                                        "skating",
                                        "ski",
                                        "snowman",
                                        "snowball",

                                        "tractor",

                                        "swings",
                                        "photo",
                                        "clew",
                                        "patty_cake",

                                        "cat",
                                        "@cat_fight",
                                        "cat_roof",
                                        "@grandma_cat_play",

                                        "dog",
                                        "bone",
                                        "dog_play",
                                        "@sugar",
                                        "@sausage",

                                        "cow",
                                        "horse",
                                        "horse_run",
                                        "cart",

                                        "grandma",
                                        "grandma_yoga",
                                        "milk",

                                        "grandpa",
                                        "workout",
                                        "yoga",
                                        "@pullups",
                                        "fish",
                                        "tree",
                                        "mushroom",
                                        "cup",
                                        "book",
                                        "sleigh",
                                        "mona",
                                        "pig_chase",
                                        "swim",
                                        "duck",
                                        "sunbathe",
                                        "balalayka",
                                        "guitar",
                                        "artist",
                                        "bench",
                                        "tamburin",
                                        "bucket",
                                        "spade",
                                        "scythe",
                                        "axe",

                                        "stork",
                                        "@stork_baby",
                                        "@butterfly",
                                        "@firefly",
                                        "@bug",
                                        "dragonfly",
                                        "#turns",
                                        "#kite"
                                    ],

                            about:"(C) Acme Studio
                            Art: Jon Doe, Ada Brush
                            Programming: Sam Coder"
                            }
                            """.trimIndent()),
        NativeLandscapeDescription("""
                            {
                                name: "Americana", 
                                type: "plugin", 
                                id: "com.yowindow.americana",
                                width: "1800", 
                                height: "1200", 
                                horizonLevel: "315",
                                hudConflictLevel : "740",
                                "overlayCopyrightBar": "true",
                                about: "(C) Acme Studio
                            Art: Kim Canvas, Max Q. Pixel
                            Programming: Sam Coder",
                            	portrait:{
                            		pivot:{
                            			x:"900",
                            			y:"700"
                            		},
                            		undisclosedSize: {
                            			width:"800",
                            			height:"0"
                            		}
                            	}
                            }
                            """.trimIndent()), NativeLandscapeDescription("""
                            {
                                name: "Station", 
                                type: "plugin", 
                                id: "com.yowindow.station",
                                width: "1800", 
                                height: "1200", 
                                horizonLevel: "370",
                                hudConflictLevel : "740",
                                "overlayCopyrightBar": "true",
                                about: "(C) Acme Studio
                            Art: Kim Canvas, Max Q. Pixel
                            Programming: Sam Coder",
                            	portrait:{
                            		pivot:{
                            			x:"900",
                            			y:"700"
                            		},
                            		undisclosedSize: {
                            			width:"800",
                            			height:"0"
                            		}
                            	}
                            }
                            """.trimIndent()), NativeLandscapeDescription("""
                            {
                                            name: "Valley", 
                                            type: "plugin", 
                                            id: "com.yowindow.valley",
                               width: "1280", 
                               height: "960", 
                               horizonLevel: "310",
                               "overlayCopyrightBar": "true",
                               about: "(C) Acme Studio
                            Art: Jon Doe, Ray Palette
                            Programming: Sam Coder",
                            	portrait:{
                            		pivot:{
                            			x:"570",
                            			y:"520"
                            		},
                            		undisclosedSize: {
                            			width:"640",
                            			height:"0"
                            		}
                            	}
                            }
                            """.trimIndent()),
        NativeLandscapeDescription("""
                            {name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
                                width: "1280", 
                                height: "960", 
                                horizonLevel: "275",
                                "overlayCopyrightBar": "true",
                                about: "(C) Acme Studio
                            Art: Ray Palette, Jon Doe
                            Programming: Sam Coder",
                            	portrait:{
                            		pivot:{
                            			x:"640",
                            			y:"520"
                            		},
                            		undisclosedSize: {
                            			width:"640",
                            			height:"0"
                            		}
                            	}
                            }
                            """.trimIndent()),
        NativeLandscapeDescription("""
                            {
                                    name: "Airport", 
                                    type: "plugin", 
                                    id: "com.yowindow.airport",
                                    width: "1600", 
                                    height: "960", 
                                    horizonLevel: "350",
                                    "overlayCopyrightBar": "true",
                                    about: "(C) Acme Studio
                            Art: Mia Painter, Jon Doe
                            Programming: Sam Coder",
                            	portrait:{
                            		pivot:{
                            			x:"800",
                            			y:"520"
                            		},
                            		undisclosedSize: {
                            			width:"640",
                            			height:"0"
                            		}
                            	}
                            }
                            """.trimIndent()),
        NativeLandscapeDescription("""
                            {name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
                               width: "1280", 
                               height: "1400", 
                               horizonLevel: "795",
                               "overlayCopyrightBar": "true",
                               about: "(C) Acme Studio
                            Art: Mia Painter, Jon Doe
                            Programming: Sam Coder",
                            	portrait:{
                            		pivot:{
                            			x:"680",
                            			y:"960"
                            		},
                            		undisclosedSize: {
                            			width:"800",
                            			height:"0"
                            		}
                            	}
                            }
                            """.trimIndent()),
        NativeLandscapeDescription("""

                            {
                                name:"Ocean", 
                                type:"plugin", 
                                id:"com.yowindow.ocean",
                                width:"960", 
                                height:"200", 
                                horizonLevel:"0",
                                yMaxPan:"150",
                                "overlayCopyrightBar": "true",
                                about:"(C) Acme Studio",
                            	portrait:{
                            		pivot:{
                            			x:"480",
                            			y:"178"
                            		},
                            		undisclosedSize: {
                            			width:"400",
                            			height:"0"
                            		}
                            	},
                            	landscape:{
                            		pivot:{
                            			x:"480",
                            			y:"178"
                            		},
                            		undisclosedSize: {
                            			width:"960",
                            			height:"0"
                            		}
                            	},
                                "water": {
                                    "type": "ocean",
                                    "horizonLevel": 0,
                                    "cameraAltitudeMeters": 10,
                                    "cameraFieldOfViewDegrees": 70,
                                    "reflectionShift": 0.0,
                                    "oceanFlowDirectionDegrees" : 0,
                                    "color":"#0d6ea6"
                                },
                                "propertiesUi": [
                                    {
                                        "type": "checkBox",
                                        "id": "fishAndShips",
                                        "label": "Fish and ships",
                                        "default": "true"
                                    },
                                    {
                                        "type": "checkBox",
                                        "id": "sand",
                                        "label": "Sand",
                                        "default": "true"
                                    }
                                    ,
                                    {
                                        "type": "checkBox",
                                        "id": "ice",
                                        "label": "Ice",
                                        "default": "false"
                                    }
                                ],
                                "surpriseMenuUi": [
                                    {
                                        "id": "titanic",
                                        "label": "Titanic",
                                        "emoji": "${"\ud83d\udef3"}"
                                    },
                                    {
                                        "id": "yellowSubmarine",
                                        "label": "Yellow submarine",
                                        "emoji": "${"\ud83c\udf3c"}"
                                    }
                                ]
                                
                            }
                            """.trimIndent()),
        NativeLandscapeDescription("""
                            {name: "Sky", type: "plugin", id: "com.yowindow.sky",
                                    width: "1280", height: "1280",
                                   "overlayCopyrightBar": "true",
                               about: "(C) Acme Studio
                            Art: Jon Doe
                            Programming: Sam Coder"
                            }
                            """.trimIndent()))

    /**
     * A relative path with no leading or trailing slash, unused inside this object. As a const val
     * it is copied into each use site as a literal, so reading it from Kotlin does not initialize
     * the object or build DESCRIPTIONS.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"
}
